/*
 * Defines a fixed catalogue of sprite segments. Each constant bundles a text label, an integer
 * z-order, x and y offsets, a zoom factor, a center position, a horizontal-flip flag and an
 * ordered array of Texture layers. All of these are final fields, set once through the constructor
 * when the enum class is initialized. The overridden getters expose them through ITextureSegment
 * and return each stored value without computing anything. Many constants reuse the same Texture
 * values and differ only in label, offsets, zoom or flip.
 */
package game.graphics;

import static game.graphics.Texture.*;

public enum TextureSegment implements ITextureSegment {

    /**
     * Arguments follow the constructor's order: label, zOrder, sx, sy, zoom, centerPosition,
     * flipX, textures. For example, this entry stores the label "moucha-tělo-přední", zOrder 2, sx
     * 0, sy 0, zoom 1, centerPosition 0.5, no flip and three layers, in the order listed.
     */
    MOUCHA_0_TELO_P("moucha-tělo-přední",  2, 0f, 0f,   1f, 0.5f, false, new Texture[]{MOUCHA_0_TELO_FILL, MOUCHA_0_TELO_OVER, MOUCHA_0_TELO_SRST}),
    MOUCHA_1_TELO_Z("moucha-tělo-zadní",   1, 0f, 0f,   1f, 0.5f, false, new Texture[]{MOUCHA_1_TELO_FILL, MOUCHA_1_TELO_OVER, MOUCHA_1_TELO_SRST}),
    MOUCHA_2_HLAVA("moucha-oči",           1, 0f, -0.37f, 1f, 0.5f, false, new Texture[]{MOUCHA_2_HLAVA_OCI, MOUCHA_2_HLAVA_DRAW, MOUCHA_2_HLAVA_LESK}),
    MOUCHA_2_TAP("moucha-tapátko",         2, 0f, -0.37f, 1f, 0.5f, false, new Texture[]{MOUCHA_2_HLAVA_TAP}),
    /**
     * The two wings are mirror pairs. They share textures, sy, zoom and centerPosition, while sx
     * flips sign (-0.17 here, 0.17 for the right one) and flipX is true only for this left entry.
     */
    MOUCHA_KRIDLO_L("moucha-křídlo-l",     3, -0.17f, -0.27f, 0.8f, 0f, true, new Texture[]{MOUCHA_3_KRIDLO_OBRYS, MOUCHA_3_KRIDLO_KRESBA}),
    MOUCHA_KRIDLO_P("moucha-křídlo-p",     3, 0.17f, -0.27f, 0.8f, 0f, false, new Texture[]{MOUCHA_3_KRIDLO_OBRYS, MOUCHA_3_KRIDLO_KRESBA}),
    /**
     * The six leg entries carry identical offsets, zoom, centerPosition and texture layers. The
     * left ones pass flipX false and the right ones pass true, so the flag and the label are the
     * only things that set them apart.
     */
    MOUCHA_NOHA_1_L("moucha-noha-před-l",   0, 0f, 0f,   1.1f, 0.08f, false, new Texture[]{MOUCHA_4_NOHA_1, MOUCHA_4_NOHA_2, MOUCHA_4_NOHA_3}),
    MOUCHA_NOHA_2_L("moucha-noha-stř-l",    0, 0f, 0f,   1.1f, 0.08f, false, new Texture[]{MOUCHA_4_NOHA_1, MOUCHA_4_NOHA_2, MOUCHA_4_NOHA_3}),
    MOUCHA_NOHA_3_L("moucha-noha-zad-l",    0, 0f, 0f,   1.1f, 0.08f, false, new Texture[]{MOUCHA_4_NOHA_1, MOUCHA_4_NOHA_2, MOUCHA_4_NOHA_3}),
    MOUCHA_NOHA_1_P("moucha-noha-před-p",   0, 0f, 0f,   1.1f, 0.080f, true, new Texture[]{MOUCHA_4_NOHA_1, MOUCHA_4_NOHA_2, MOUCHA_4_NOHA_3}),
    MOUCHA_NOHA_2_P("moucha-noha-stř-p",    0, 0f, 0f,   1.1f, 0.080f, true, new Texture[]{MOUCHA_4_NOHA_1, MOUCHA_4_NOHA_2, MOUCHA_4_NOHA_3}),
    MOUCHA_NOHA_3_P("moucha-noha-zad-p",    0, 0f, 0f,   1.1f, 0.080f, true, new Texture[]{MOUCHA_4_NOHA_1, MOUCHA_4_NOHA_2, MOUCHA_4_NOHA_3}),
    /**
     * These body segments reuse the fly's body fill and overlay textures, but pass two layers
     * instead of three and use their own zoom values (0.7 and 0.27).
     */
    KOMAR_0_TELO_P("komár-tělo-přední",    2, 0f, 0f,   0.7f, 0.5f, false, new Texture[]{MOUCHA_0_TELO_FILL, MOUCHA_0_TELO_OVER}),
    KOMAR_1_TELO_Z("komár-tělo-zadní",     1, 0.0f, 0f,   0.27f, 0.5f, false, new Texture[]{MOUCHA_1_TELO_FILL, MOUCHA_1_TELO_OVER}),
    KOMAR_2_HLAVA("komár-hlava",           1, 0f, -0.27f, 0.7f, 0.5f, false, new Texture[]{KOMAR_2_HLAVICKA}),
    KOMAR_2_TAP("komár-sosáček",           2, 0f, -0.33f, 1f, 0.5f, false, new Texture[]{KOMAR_2_SOSAK}),
    /**
     * Like the fly's wings, the left and right entries differ only in the sign of sx (±0.13) and
     * in flipX, which is true for the left one.
     */
    KOMAR_KRIDLO_L("komár-křídlo-l",       3, -0.13f, -0.1f, 0.4f, 0f, true, new Texture[]{KOMAR_3_KRIDLO_FILL, KOMAR_3_KRIDLO_KRESBA}),
    KOMAR_KRIDLO_P("komár-křídlo-l",       3, 0.13f, -0.1f, 0.4f, 0f, false, new Texture[]{KOMAR_3_KRIDLO_FILL, KOMAR_3_KRIDLO_KRESBA}),
    MEDUZA_KLOBOUK("medůza-klobouk",    2, 0f, 0f, 1.3f, 0.5f, false, new Texture[]{MEDUZA_0_KLOBOUK_LIGHT, MEDUZA_0_KLOBOUK_COLOR, MEDUZA_0_KLOBOUK_OBRYS}),
    MEDUZA_ZAHADLA("medůza-žahadla",    1, 0f, 0f, 1f, 0.5f, false, new Texture[]{MEDUZA_1_ZAHADLA, MEDUZA_1_CHAPADELKA}),
    MEDUZA_CHAPADLA_0("medůza-chapadla-0",  0, 0f, 0f, 1f, 0.1f, false, new Texture[]{MEDUZA_2_CHAPADLA_0}),
    MEDUZA_CHAPADLA_1("medůza-chapadla-1",  0, 0f, 0f, 1f, 0.1f, false, new Texture[]{MEDUZA_2_CHAPADLA_1}),
    CORONA_TELO("koroňák-tělo",         1, 0f, 0f, 0.81f, 0.5f, false, new Texture[]{CORONA_0_FILL, CORONA_0_IN, CORONA_0_OUT}),
    CORONA_SPITZ("koroňák-panožka_b",   0, 0f, 0f, 0.21f, 0.5f, false, new Texture[]{CORONA_SPITZ_FILL_BASE, CORONA_SPITZ_IN}),
    CORONA_SPITZ_POD("koroňák-panožka_p", 2, 0f, 0f, 0.21f, 0.5f, false, new Texture[]{CORONA_SPITZ_FILL_POD, CORONA_SPITZ_IN}),
    CORONA_PUNKT("koroňák-puntík",      3, 0f, 0f, 0.23f, 0.50f, false, new Texture[]{CORONA_PUNKT_FILL, CORONA_PUNKT_IN}),
    BONUS_TELO("bonus-tělo",            0, 0f, 0f, 0.81f, 0.5f, false, new Texture[]{BONUS_0_IN, BONUS_0_OUT}),
    BONUS_FLEK_1("bonus-flek1",         1, 0f, 0f, 0.81f, 0.5f, false, new Texture[]{BONUS_FLEK1}),
    BONUS_FLEK_2("bonus-flek2",         1, 0f, 0f, 1f, 0.5f, false, new Texture[]{BONUS_FLEK2}),
    /**
     * The expression 0.51f-0.00f is a compile-time constant, so the stored zoom is simply 0.51f.
     */
    BONUS_FLEK_3("bonus-flek3",         1, 0f, 0f, 0.51f-0.00f, 0.5f, false, new Texture[]{BONUS_FLEK3}),
    BONUS_FLEK_4("bonus-flek4",         1, 0f, 0f, 1f, 0.5f, false, new Texture[]{BONUS_FLEK4}),
    BONUS_FLEK_5("bonus-flek5",         1, 0f, 0f, 1f, 0.5f, false, new Texture[]{BONUS_FLEK5}),
    BONUS_MEDIKIT("bonus-medikit",     1, 0f, 0f, 0.81f, 0.5f, false, new Texture[]{BONUS_MEDIKIT0}),
    LASER_LIGHTNING_1("laser-green-blesk0",     0, 0f, 0f, 1f, 0.5f, false, new Texture[]{LASER_LIGHTNING1}),
    /**
     * These four entries pass sy 1, zoom 0.5 and centerPosition 0, unlike LASER_LIGHTNING_1 above,
     * which uses sy 0, zoom 1 and centerPosition 0.5.
     */
    LASER_LIGHTNING_2("laser-green-blesk2",     0, 0f, 1f, 0.5f, 0f, false, new Texture[]{LASER_LIGHTNING2}),
    LASER_LIGHTNING_3("laser-green-blesk3",     0, 0f, 1f, 0.5f, 0f, false, new Texture[]{LASER_LIGHTNING3}),
    LASER_LIGHTNING_4("laser-green-blesk4",     0, 0f, 1f, 0.5f, 0f, false, new Texture[]{LASER_LIGHTNING4}),
    LASER_LIGHTNING_5("laser-green-blesk5",     0, 0f, 1f, 0.5f, 0f, false, new Texture[]{LASER_LIGHTNING5}),
    PANZER("panzer", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{PANZER_LAYER_0, PANZER_LAYER_1, PANZER_LAYER_2, PANZER_LAYER_3}),
    UBOAT("u-boat", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{UBOAT_LAYER_0, UBOAT_LAYER_1, UBOAT_LAYER_2, UBOAT_LAYER_3}),
    ZEPPELIN("zeppelin-velký", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{ZEPPELIN_LAYER_1, ZEPPELIN_LAYER_2, ZEPPELIN_LAYER_0thin, ZEPPELIN_LAYER_3}),
    BALLON00("balón0-segm1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{BALLON0_LAYER_1, BALLON0_LAYER_2, BALLON0_LAYER_3}),
    BALLON01("balón0-obrys", 1, 0f, 0f, 1f, 0.5f, false, new Texture[]{BALLON0_LAYER_0}),
    BALLON10("balón1-segm1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{BALLON1_LAYER_1, BALLON1_LAYER_2}),
    BALLON11("balón1-obrys", 1, 0f, 0f, 1f, 0.5f, false, new Texture[]{BALLON1_LAYER_0}),
    CHODEC0("chodec0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{CHODEC_LAYER_0}),
    CHODEC1("chodec1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{CHODEC_LAYER_1}),
    CHODEC2("chodec2", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{CHODEC_LAYER_2}),
    CHODEC3("chodec3", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{CHODEC_LAYER_3}),
    JEZDEC0("jezdec0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{JEZDEC_LAYER_0}),
    JEZDEC1("jezdec1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{JEZDEC_LAYER_1}),
    WAGEN0("wagen0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{POVOZ_LAYER_0}),
    WAGEN1("wagen1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{POVOZ_LAYER_1}),
    WAGEN2("wagen2", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{POVOZ_LAYER_2}),
    WAGEN3("wagen3", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{POVOZ_LAYER_3}),
    KOLO0("kolo0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{KOLO_LAYER_0}),
    KOLO1("kolo1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{KOLO_LAYER_1}),
    AUTO00("auto00", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO0_LAYER_0}),
    AUTO01("auto01", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO0_LAYER_1}),
    /**
     * Within each of the first three car groups, entries 0 and 2 point at the same first layer
     * texture, and entries 1 and 3 use the second and third layers.
     */
    AUTO02("auto02", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO0_LAYER_0}),
    AUTO03("auto03", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO0_LAYER_2}),
    AUTO10("auto10", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO1_LAYER_0}),
    AUTO11("auto11", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO1_LAYER_1}),
    AUTO12("auto12", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO1_LAYER_0}),
    AUTO13("auto13", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO1_LAYER_2}),
    AUTO20("auto20", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO2_LAYER_0}),
    AUTO21("auto21", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO2_LAYER_1}),
    AUTO22("auto22", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO2_LAYER_0}),
    AUTO23("auto23", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO2_LAYER_2}),
    AUTO30("auto30", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO3_LAYER_0, AUTO3_LAYER_1}),
    AUTO40("auto40", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO4_LAYER_0, AUTO4_LAYER_1}),
    AUTO50("auto50", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{AUTO5_LAYER_0, AUTO5_LAYER_1, AUTO5_LAYER_2}),
    MOTORKA0("motorka0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{MOTORKA0_LAYER_0, MOTORKA0_LAYER_1}),
    MOTORKA1("motorka1", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{MOTORKA1_LAYER_0, MOTORKA1_LAYER_1}),
    /**
     * This entry is built from the same two texture layers as MOTORKA1. Only its label and
     * constant differ.
     */
    TUKTUK("tuktuk", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{MOTORKA1_LAYER_0, MOTORKA1_LAYER_1}),
    VELOCIPED0("velociped0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{VELOCIPED_LAYER_0}),
    VELOCIPED1("velociped0", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{VELOCIPED_LAYER_1}),
    /**
     * Each mast group of four steps zOrder through 0, 1, 2 and 3, one texture layer per entry, and
     * all of them share an sy offset of -0.5.
     */
    STOZAR00("stožár00", 0, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR0_LAYER_0}),
    STOZAR01("stožár01", 1, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR0_LAYER_1}),
    STOZAR02("stožár02", 2, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR0_LAYER_2}),
    STOZAR03("stožár03", 3, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR0_LAYER_3}),
    STOZAR10("stožár10", 0, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR1_LAYER_0}),
    STOZAR11("stožár11", 1, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR1_LAYER_1}),
    STOZAR12("stožár12", 2, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR1_LAYER_2}),
    STOZAR13("stožár13", 3, 0f, -0.5f, 1f, 0.5f, false, new Texture[]{STOZAR1_LAYER_3}),
    /**
     * The "glow" entries list the same texture twice, so their arrays have length 2 with both
     * slots holding one layer.
     */
    PLANT00("nuclear-plant0glow", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{NUCLEAR_LAYER_0,NUCLEAR_LAYER_0}),
    PLANT01("nuclear-plant01", 1, 0f, 0f, 1f, 0.5f, false, new Texture[]{NUCLEAR_LAYER_1}),
    PLANT02("nuclear-plant02", 1, 0f, 0f, 1f, 0.5f, false, new Texture[]{NUCLEAR_LAYER_2}),
    PLANT03("nuclear-plant03", 1, 0f, 0f, 1f, 0.5f, false, new Texture[]{NUCLEAR_LAYER_3}),
    PLANT04("nuclear-plant04", 2, 0f, 0f, 1f, 0.5f, false, new Texture[]{NUCLEAR_LAYER_4}),
    PLANT05("nuclear-plant05", 3, 0f, 0f, 1f, 0.5f, false, new Texture[]{NUCLEAR_LAYER_5,NUCLEAR_LAYER_6}),
    PLANT10("oil-refinery0glow", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{REFINERY_LAYER_0,REFINERY_LAYER_0}),
    PLANT11("oil-refinery01", 1, 0f, 0f, 1f, 0.5f, false, new Texture[]{REFINERY_LAYER_1}),
    PLANT12("oil-refinery02", 2, 0f, 0f, 1f, 0.5f, false, new Texture[]{REFINERY_LAYER_2}),
    PLANT13("oil-refinery03", 2, 0f, 0f, 1f, 0.5f, false, new Texture[]{REFINERY_LAYER_3}),
    PLANT14("oil-refinery04", 3, 0f, 0f, 1f, 0.5f, false, new Texture[]{REFINERY_LAYER_4}),
    VETRAK00("větrák00", 0, 0f, 0f, 1f, 0.5f, false, new Texture[]{VETRAK0_LAYER_0}),
    VETRAK01("větrák01", 1, 0f, -0.27f, 1f, 0.5f, false, new Texture[]{VETRAK0_LAYER_1}),
    /**
     * The two alien step entries share the ALIEN_EYES layer in the middle slot and swap only the
     * fill and border layers.
     */
    ALIEN_STEP_1("alien-krok-1",0, 0f, 0f, 1f, 0.5f, false, new Texture[]{ALIEN_1_FILL, ALIEN_EYES, ALIEN_1_BORDER}),
    ALIEN_STEP_2("alien-krok-2",0, 0f, 0f, 1f, 0.5f, false, new Texture[]{ALIEN_2_FILL, ALIEN_EYES, ALIEN_2_BORDER}),
    RADIOAKTIV("radioaktiv",0, 0f, 0f, 1f, 0.5f, false, new Texture[]{RADIO_LAYER_0, RADIO_LAYER_1}),
    /**
     * The lone semicolon ends the constant list. Java requires it here because field and method
     * declarations follow.
     */
    ;

    /**
     * Holds the first constructor argument, a display label such as "moucha-tělo-přední". It is
     * separate from the enum's built-in name(), which returns the constant identifier, here
     * MOUCHA_0_TELO_P.
     */
    private final String name;
    /**
     * Across the constants in this enum, the values passed here lie between 0 and 3.
     */
    private final int  zOrder;
    /**
     * Nonzero only for the four wing entries, where it is ±0.17 or ±0.13. Every other constant
     * passes 0.
     */
    private final float  sx;
    /**
     * Mostly 0. Nonzero values include -0.37 and -0.33 for head parts, -0.27 and -0.1 for wings, 1
     * for four laser entries and -0.5 for every mast.
     */
    private final float  sy;
    private final float zoom;
    /**
     * Most constants pass 0.5. The exceptions are 0 for the wings and four of the lasers, 0.08 for
     * the legs and 0.1 for the tentacle entries.
     */
    private final float centerPosition;
    /**
     * True for exactly five constants: the fly's left wing, the three right legs and the
     * mosquito's left wing.
     */
    private final boolean flipX;
    /**
     * Layer textures kept in the order written at each constant. The arrays hold one to four
     * entries, and some entries repeat.
     */
    private final Texture[] textures;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getzOrder() {
        return zOrder;
    }

    @Override
    public float getSx() {
        return sx;
    }

    @Override
    public float getSy() {
        return sy;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public float getCenterPosition() {
        return centerPosition;
    }

    @Override
    public boolean getFlipX() {
        return flipX;
    }

    @Override
    public Texture[] getTextures() {
        return textures;
    }

    /**
     * Enum constructors are implicitly private. This one runs once per constant during class
     * initialization and copies each argument into its final field, keeping the texture array
     * reference as it was passed.
     */
    TextureSegment(String name, int zOrder, float sx, float sy, float zoom, float centerPosition, boolean flipX, Texture[] textures) {
        this.name = name;
        this.zOrder = zOrder;
        this.sx = sx;
        this.sy = sy;
        this.zoom = zoom;
        this.centerPosition = centerPosition;
        this.flipX = flipX;
        this.textures = textures;
    }
}
