/*
 * Catalogues the layered sprite images of the game as enum constants, each pairing a text label, a
 * ColorCategory and an Android drawable resource id. The layers of one drawn object sit next to
 * each other with a shared label prefix and numbered suffixes, and each layer carries its own
 * category. No image is loaded here: each constant starts with a null bitmap, and outside code
 * loads one (for instance from getResourceId) and stores it with setBitmap. Because every constant
 * is a single instance for the whole process, a bitmap stored on one constant is seen by every
 * caller that reads that constant afterwards.
 */
package game.graphics;

import android.graphics.Bitmap;

import cz.broukpytlik.seattleproject.R;

public enum Texture implements ITexture {
    /**
     * The four tank layers each get a different category, in order BORDER_WHITE, INSIDE_BLACK,
     * PRIMARY_COLOR, SECONDARY_COLOR, so every layer of one object can be handled separately by
     * category.
     */
    PANZER_LAYER_0("panzer-white",ColorCategory.BORDER_WHITE, R.drawable.tank_layer_0),
    PANZER_LAYER_1("panzer-black",ColorCategory.INSIDE_BLACK, R.drawable.tank_layer_1),
    PANZER_LAYER_2("panzer-barva",ColorCategory.PRIMARY_COLOR, R.drawable.tank_layer_2),
    PANZER_LAYER_3("panzer-linka",ColorCategory.SECONDARY_COLOR, R.drawable.tank_layer_3),

    /**
     * The submarine follows exactly the tank's layer-to-category pattern, layer 0 through 3.
     */
    UBOAT_LAYER_0("uboat-white",ColorCategory.BORDER_WHITE, R.drawable.uboat_layer_0),
    UBOAT_LAYER_1("uboat-black",ColorCategory.INSIDE_BLACK, R.drawable.uboat_layer_1),
    UBOAT_LAYER_2("uboat-barva",ColorCategory.PRIMARY_COLOR, R.drawable.uboat_layer_2),
    UBOAT_LAYER_3("uboat-linka",ColorCategory.SECONDARY_COLOR, R.drawable.uboat_layer_3),

    /**
     * The thin and thick outline constants share the label "zeppelin-obrys" and differ only in
     * drawable, so a label does not pick out a single constant; a lookup by getName would find
     * both.
     */
    ZEPPELIN_LAYER_0thin("zeppelin-obrys",ColorCategory.INSIDE_BLACK, R.drawable.zeppelin00thin),
    ZEPPELIN_LAYER_0thick("zeppelin-obrys",ColorCategory.INSIDE_BLACK, R.drawable.zeppelin00thick),

    ZEPPELIN_LAYER_1("zeppelin-black",ColorCategory.INSIDE_BLACK, R.drawable.zeppelin01),
    ZEPPELIN_LAYER_2("zeppelin-barva",ColorCategory.PRIMARY_COLOR, R.drawable.zeppelin02),
    ZEPPELIN_LAYER_3("zeppelin-linka",ColorCategory.SECONDARY_COLOR, R.drawable.zeppelin03),

    /**
     * Here the outline is layer 0 with INSIDE_BLACK, and the colored layers move up through
     * PRIMARY, SECONDARY and TERTIARY, so the same layer index maps to different categories from
     * object to object.
     */
    BALLON0_LAYER_0("balon0-obrys", ColorCategory.INSIDE_BLACK, R.drawable.balon0_layer0),
    BALLON0_LAYER_1("balon0-fill", ColorCategory.PRIMARY_COLOR, R.drawable.balon0_layer1),
    BALLON0_LAYER_2("balon0-barva", ColorCategory.SECONDARY_COLOR, R.drawable.balon0_layer2),
    BALLON0_LAYER_3("balon0-linka", ColorCategory.TERTIARY_COLOR, R.drawable.balon0_layer3),

    BALLON1_LAYER_0("balon1-obrys", ColorCategory.INSIDE_BLACK, R.drawable.balon1_layer0),
    BALLON1_LAYER_1("balon1-black", ColorCategory.PRIMARY_COLOR, R.drawable.balon1_layer1),
    BALLON1_LAYER_2("balon1-fill", ColorCategory.SECONDARY_COLOR, R.drawable.balon1_layer2),

    /**
     * Every layer of this object, and of each group down to the cars, is PRIMARY_COLOR, so its
     * layers cannot be told apart by category, only by constant or label.
     */
    STOZAR0_LAYER_0("stozar0-layer0",ColorCategory.PRIMARY_COLOR, R.drawable.stozar00),
    STOZAR0_LAYER_1("stozar0-layer1",ColorCategory.PRIMARY_COLOR, R.drawable.stozar01),
    STOZAR0_LAYER_2("stozar0-layer2",ColorCategory.PRIMARY_COLOR, R.drawable.stozar02),
    STOZAR0_LAYER_3("stozar0-layer3",ColorCategory.PRIMARY_COLOR, R.drawable.stozar03),

    STOZAR1_LAYER_0("stozar1-layer0",ColorCategory.PRIMARY_COLOR, R.drawable.stozar10),
    STOZAR1_LAYER_1("stozar1-layer1",ColorCategory.PRIMARY_COLOR, R.drawable.stozar11),
    STOZAR1_LAYER_2("stozar1-layer2",ColorCategory.PRIMARY_COLOR, R.drawable.stozar12),
    STOZAR1_LAYER_3("stozar1-layer3",ColorCategory.PRIMARY_COLOR, R.drawable.stozar13),

    CHODEC_LAYER_0("chodec-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.chodec_layer0),
    CHODEC_LAYER_1("chodec-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.chodec_layer1),
    CHODEC_LAYER_2("chodec-layer2", ColorCategory.PRIMARY_COLOR, R.drawable.chodec_layer2),
    CHODEC_LAYER_3("chodec-layer3", ColorCategory.PRIMARY_COLOR, R.drawable.chodec_layer3),

    KOLO_LAYER_0("kolo-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_cyklista00),
    KOLO_LAYER_1("kolo-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_cyklista01),

    VELOCIPED_LAYER_0("velociped-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_velociped00),
    VELOCIPED_LAYER_1("velociped-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_velociped01),

    JEZDEC_LAYER_0("jezdec-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_jezdec00),
    JEZDEC_LAYER_1("jezdec-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_jezdec01),

    POVOZ_LAYER_0("povoz-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_povoz00),
    POVOZ_LAYER_1("povoz-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_povoz01),
    POVOZ_LAYER_2("povoz-layer2", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_povoz02),
    POVOZ_LAYER_3("povoz-layer3", ColorCategory.PRIMARY_COLOR, R.drawable.berlin_povoz03),

    AUTO0_LAYER_0("auto0-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.auto0_layer0),
    AUTO0_LAYER_1("auto0-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.auto0_layer1),
    AUTO0_LAYER_2("auto0-layer2", ColorCategory.PRIMARY_COLOR, R.drawable.auto0_layer2),

    AUTO1_LAYER_0("auto1-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.auto1_layer0),
    AUTO1_LAYER_1("auto1-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.auto1_layer1),
    AUTO1_LAYER_2("auto1-layer2", ColorCategory.PRIMARY_COLOR, R.drawable.auto1_layer2),

    AUTO2_LAYER_0("auto2-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.auto2_layer0),
    AUTO2_LAYER_1("auto2-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.auto2_layer1),
    AUTO2_LAYER_2("auto2-layer2", ColorCategory.PRIMARY_COLOR, R.drawable.auto2_layer2),

    /**
     * From here some objects put SECONDARY or TERTIARY on layer 0, so code must not assume layer 0
     * is always primary.
     */
    AUTO3_LAYER_0("auto3-layer0", ColorCategory.SECONDARY_COLOR, R.drawable.auto30),
    AUTO3_LAYER_1("auto3-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.auto31),

    AUTO4_LAYER_0("auto4-layer0", ColorCategory.SECONDARY_COLOR, R.drawable.auto40),
    AUTO4_LAYER_1("auto4-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.auto41),

    AUTO5_LAYER_0("auto5-layer0", ColorCategory.TERTIARY_COLOR, R.drawable.tatra00),
    AUTO5_LAYER_1("auto5-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.tatra01),
    AUTO5_LAYER_2("auto5-layer2", ColorCategory.SECONDARY_COLOR, R.drawable.tatra02),

    MOTORKA0_LAYER_0("motorka0-layer0", ColorCategory.INSIDE_BLACK, R.drawable.motorka00),
    MOTORKA0_LAYER_1("motorka0-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.motorka01),

    /**
     * Both layers of MOTORKA1 carry the label "motorka1-layer0"; they are distinguished only by
     * constant, category and drawable.
     */
    MOTORKA1_LAYER_0("motorka1-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.tuktuk00),
    MOTORKA1_LAYER_1("motorka1-layer0", ColorCategory.SECONDARY_COLOR, R.drawable.tuktuk01),

    NUCLEAR_LAYER_0("nuclear1-layer0glow", ColorCategory.TERTIARY_COLOR, R.drawable.nuclear0glow),
    NUCLEAR_LAYER_1("nuclear1-layer1", ColorCategory.SECONDARY_COLOR, R.drawable.nuclear01),
    NUCLEAR_LAYER_2("nuclear1-layer2", ColorCategory.SECONDARY_COLOR, R.drawable.nuclear02),
    NUCLEAR_LAYER_3("nuclear1-layer3", ColorCategory.SECONDARY_COLOR, R.drawable.nuclear03),
    NUCLEAR_LAYER_4("nuclear1-layer4", ColorCategory.PRIMARY_COLOR, R.drawable.nuclear04),
    NUCLEAR_LAYER_5("nuclear1-layer5", ColorCategory.PRIMARY_COLOR, R.drawable.nuclear05),
    /**
     * REFLEXION appears on this layer and on no other constant in the enum.
     */
    NUCLEAR_LAYER_6("nuclear1-layer5-glos", ColorCategory.REFLEXION, R.drawable.nuclear06),

    REFINERY_LAYER_0("refinery1-layer0glow", ColorCategory.TERTIARY_COLOR, R.drawable.refinery0glow),
    REFINERY_LAYER_1("refinery1-layer1", ColorCategory.PRIMARY_COLOR, R.drawable.refinery01),
    REFINERY_LAYER_2("refinery1-layer2", ColorCategory.PRIMARY_COLOR, R.drawable.refinery02),
    REFINERY_LAYER_3("refinery1-layer3", ColorCategory.SECONDARY_COLOR, R.drawable.refinery03),
    REFINERY_LAYER_4("refinery1-layer4", ColorCategory.SECONDARY_COLOR, R.drawable.refinery04),

    VETRAK0_LAYER_0("vetrak0-layer0", ColorCategory.PRIMARY_COLOR, R.drawable.vetrnik00),
    VETRAK0_LAYER_1("vetrak0-layer1", ColorCategory.SECONDARY_COLOR, R.drawable.vetrnik01),

    /**
     * Labels in this group contain non-ASCII letters with diacritics, so any code matching labels
     * must compare the full Unicode strings exactly.
     */
    MOUCHA_0_TELO_FILL("moucha-tělo-p-fill",ColorCategory.PRIMARY_COLOR, R.drawable.moucha_0_telo_p_barva),
    MOUCHA_0_TELO_OVER("moucha-tělo-p-over",ColorCategory.SECONDARY_COLOR, R.drawable.moucha_0_telo_p_skelet),
    MOUCHA_0_TELO_SRST("moucha-tělo-p-srst",ColorCategory.BORDER_WHITE, R.drawable.moucha_0_telo_p_chlupy),
    MOUCHA_1_TELO_FILL("moucha-tělo-z-fill",ColorCategory.PRIMARY_COLOR, R.drawable.moucha_1_telo_z_barva),
    MOUCHA_1_TELO_OVER("moucha-tělo-z-over",ColorCategory.SECONDARY_COLOR, R.drawable.moucha_1_telo_z_skelet),
    MOUCHA_1_TELO_SRST("moucha-tělo-z-srst",ColorCategory.BORDER_WHITE, R.drawable.moucha_1_telo_z_chlupy),
    MOUCHA_2_HLAVA_OCI("moucha-hlava-oči",ColorCategory.TERTIARY_COLOR, R.drawable.moucha_2_hlava_oci),
    MOUCHA_2_HLAVA_DRAW("moucha-hlava-draw",ColorCategory.INSIDE_BLACK, R.drawable.moucha_2_hlava_kres),
    MOUCHA_2_HLAVA_LESK("moucha-hlava-lesk",ColorCategory.BORDER_WHITE, R.drawable.moucha_2_hlava_lesk),
    /**
     * LEGS is used both for actual leg layers and for other parts such as this head piece and,
     * below, the mosquito wing fill, so the category does not name the body part.
     */
    MOUCHA_2_HLAVA_TAP("moucha-hlava-tapátko",ColorCategory.LEGS, R.drawable.moucha_2_hlava_tap),
    MOUCHA_3_KRIDLO_OBRYS("moucha-křídlo-obrys",ColorCategory.PRIMARY_COLOR, R.drawable.moucha_3_kridlo_obrys),
    MOUCHA_3_KRIDLO_KRESBA("moucha-křídlo-kresba",ColorCategory.INSIDE_BLACK, R.drawable.moucha_3_kridlo_kresba),
    MOUCHA_4_NOHA_1("moucha-noha-stehno",ColorCategory.LEGS, R.drawable.moucha_4_noha1),
    MOUCHA_4_NOHA_2("moucha-noha-lýtko",ColorCategory.LEGS, R.drawable.moucha_4_noha2),
    MOUCHA_4_NOHA_3("moucha-noha-smeták",ColorCategory.LEGS, R.drawable.moucha_4_noha3),

    KOMAR_2_HLAVICKA("komár-hlava",ColorCategory.SECONDARY_COLOR, R.drawable.komar_2_hlava),
    KOMAR_2_SOSAK("komár-sosáček",ColorCategory.LEGS, R.drawable.komar_2_sosak),
    KOMAR_3_KRIDLO_FILL("komár-křídlo-fill",ColorCategory.LEGS, R.drawable.komar_3_kridlo_fill),
    KOMAR_3_KRIDLO_OBRYS("komár-křídlo-obrys",ColorCategory.PRIMARY_COLOR, R.drawable.komar_3_kridlo_obrys),
    KOMAR_3_KRIDLO_KRESBA("komár-křídlo-kresba",ColorCategory.INSIDE_BLACK, R.drawable.komar_3_kridlo_kresba),

    MEDUZA_0_KLOBOUK_OBRYS("medůza-klobouk",ColorCategory.PRIMARY_COLOR, R.drawable.meduza_0_klobouk),
    MEDUZA_0_KLOBOUK_LIGHT("medůza-hlava-světlo",ColorCategory.TERTIARY_COLOR, R.drawable.meduza_0_svetlo),
    MEDUZA_0_KLOBOUK_COLOR("medůza-hlava-barva",ColorCategory.SECONDARY_COLOR, R.drawable.meduza_0_barva),
    MEDUZA_1_CHAPADELKA("medůza-chapadélka",ColorCategory.PRIMARY_COLOR, R.drawable.meduza_1_chapadelka),
    MEDUZA_1_ZAHADLA("medůza-žahadla",ColorCategory.SECONDARY_COLOR, R.drawable.meduza_1_zahadla),
    MEDUZA_2_CHAPADLA_0("medůza-chapadla-0",ColorCategory.PRIMARY_COLOR, R.drawable.meduza_2_chapadla_0),
    MEDUZA_2_CHAPADLA_1("medůza-chapadla-1",ColorCategory.PRIMARY_COLOR, R.drawable.meduza_2_chapadla_1),

    CORONA_0_FILL("koroňák-fill", ColorCategory.SECONDARY_COLOR, R.drawable.coro_0_fill),
    CORONA_0_OUT("koroňák-out", ColorCategory.PRIMARY_COLOR, R.drawable.coro_0_out),
    CORONA_0_IN("koroňák-in", ColorCategory.INSIDE_BLACK, R.drawable.coro_0_in),

    CORONA_SPITZ_FILL_BASE("koroňák-panožka-base",ColorCategory.PRIMARY_COLOR, R.drawable.coro_spitz_base),
    CORONA_SPITZ_FILL_POD("koroňák-panožka-pod",ColorCategory.PRIMARY_COLOR, R.drawable.coro_spitz_pod),
    CORONA_SPITZ_IN("koroňák-panožka-in",ColorCategory.INSIDE_BLACK, R.drawable.coro_spitz_in),

    CORONA_PUNKT_FILL("koroňák-puntík-out",ColorCategory.TERTIARY_COLOR, R.drawable.coro_punkt_out),
    CORONA_PUNKT_IN("koroňák-puntík-in",ColorCategory.INSIDE_BLACK, R.drawable.coro_punkt_in),

    /**
     * These two reuse the coro_0_out and coro_0_in drawables already bound to CORONA_0_OUT and
     * CORONA_0_IN, but with other categories; the bitmap field is per constant, so each of the
     * four holds its own reference.
     */
    BONUS_0_OUT("bonus-out", ColorCategory.PRIMARY_COLOR, R.drawable.coro_0_out),
    BONUS_0_IN("bonus-in", ColorCategory.SECONDARY_COLOR, R.drawable.coro_0_in),
    BONUS_MEDIKIT0("bonus-medikit-0", ColorCategory.TERTIARY_COLOR, R.drawable.bonus_flek_medikit),
    BONUS_FLEK1("bonus-flek-1", ColorCategory.TERTIARY_COLOR, R.drawable.bonus_flek_1),
    BONUS_FLEK2("bonus-flek-2", ColorCategory.TERTIARY_COLOR, R.drawable.bonus_flek_2),
    BONUS_FLEK3("bonus-flek-3", ColorCategory.TERTIARY_COLOR, R.drawable.laser_plasma_ring),
    BONUS_FLEK4("bonus-flek-4", ColorCategory.TERTIARY_COLOR, R.drawable.laser_red_glow),
    /**
     * BONUS_FLEK5 and LASER_LIGHTNING1 share the laser_green_lightning_1 drawable, so a resource
     * id, like a label, may belong to more than one constant.
     */
    BONUS_FLEK5("bonus-flek-5", ColorCategory.TERTIARY_COLOR, R.drawable.laser_green_lightning_1),

    LASER_LIGHTNING1("laser-zelenej-blesk1", ColorCategory.PRIMARY_COLOR, R.drawable.laser_green_lightning_1),
    LASER_LIGHTNING2("laser-zelenej-blesk2", ColorCategory.SECONDARY_COLOR, R.drawable.laser_green_lightning_2),
    LASER_LIGHTNING3("laser-zelenej-blesk3", ColorCategory.SECONDARY_COLOR, R.drawable.laser_green_lightning_3),
    LASER_LIGHTNING4("laser-zelenej-blesk4", ColorCategory.TERTIARY_COLOR, R.drawable.laser_green_lightning_4),
    LASER_LIGHTNING5("laser-zelenej-blesk5", ColorCategory.TERTIARY_COLOR , R.drawable.laser_green_lightning_5),

    ALIEN_1_FILL("alien_1_fill", ColorCategory.PRIMARY_COLOR , R.drawable.alien_1_fill),
    ALIEN_1_BORDER("alien_1_border", ColorCategory.INSIDE_BLACK , R.drawable.alien_1_border),
    ALIEN_2_FILL("alien_2_fill", ColorCategory.PRIMARY_COLOR , R.drawable.alien_2_fill),
    ALIEN_2_BORDER("alien_2_border", ColorCategory.INSIDE_BLACK , R.drawable.alien_2_border),
    /**
     * The label string ends with a space, and an exact comparison sees that space as part of it.
     */
    ALIEN_EYES("alien_eyes ", ColorCategory.SECONDARY_COLOR , R.drawable.alien_eyes),

    RADIO_LAYER_0("radioaktiv_fill", ColorCategory.PRIMARY_COLOR , R.drawable.radioaktiv_layer_0),
    /**
     * The semicolon closes the constant list; the fields and methods below are shared by all
     * constants.
     */
    RADIO_LAYER_1("radioaktiv_draw", ColorCategory.SECONDARY_COLOR , R.drawable.radioaktiv_layer_1);

    /**
     * Free-form label given per constant; not unique, and separate from the constant identifier
     * returned by Enum.name().
     */
    private final String name;
    /**
     * Fixed at construction; tells outside code which color group this layer belongs to.
     */
    private final ColorCategory colorCategory;
    /**
     * R.drawable id of the image for this layer; fixed for the life of the process.
     */
    private final int resourceId;
    /**
     * Mutable and null until setBitmap is called; since the enum holds one instance per constant,
     * this field is process-wide state shared by every user of the constant.
     */
    private Bitmap bitmap;
    private int color;

    @Override
    public Bitmap getBitmap() {
        // Returns null if no bitmap has been stored yet, so callers that draw must either set
        // bitmaps first or handle null.
        return bitmap;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Runs once per constant, in declaration order, when the enum class is initialized; only the
     * three fixed fields are set, so bitmap starts as null.
     */
    private Texture(String name, ColorCategory colorCategory, int resourceId){
        this.name = name;
        this.colorCategory = colorCategory;
        this.resourceId = resourceId;
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public ColorCategory getColorCategory(){
        return colorCategory;
    }

    @Override
    public int getResourceId() {
        return resourceId;
    }

    public int getColor(){
        return this.color;
    }

}
