/*
 * Builds the game's sprites from textures held by SeattleGame.helper(): creatures, shots, bonus
 * items and whole creature matrices. It also keeps static state that picks the type and scroll
 * direction of the next matrix. createCreature first asks createMultiCreature for a multisegment
 * creature and builds a single-bitmap Creature only when that returns null. prepareNextMatrixType
 * has to run before createMatrix, because createMatrix reads the matrixType and matrixDirection it
 * sets. Some shots take a GLBall from a pooled queue that returnTexture refills, and reset and
 * deinit act only on the pooled objects. Every builder catches exceptions, logs them and returns
 * whatever it had built so far, often null.
 */
package game;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.BitmapTexture;
import display.gl.GLBall;
import display.gl.GLTexture;
import display.gl.MultisegmentTexture;

import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.HexapodCreature;
import game.elements.MultitexCreature;
import game.elements.Shot;
import game.graphics.CoronaTexture;
import game.graphics.TextureSegment;
import game.matrix.CreatureMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class SeattleSpriteFactory extends SpriteFactory
{
    /**
     * Type of the current matrix, read by createMatrix and getMatrixType; it changes only in
     * prepareNextMatrixType.
     */
    static Creature.Type matrixType = Creature.Type.NOTHING;
    /**
     * When set to anything but NOTHING, the next prepareNextMatrixType takes this type as is and
     * clears it back to NOTHING, skipping the random pick.
     */
    static Creature.Type preselectMatrixType = Creature.Type.NOTHING;
    /**
     * The type before the current one; the random pick excludes both, so a random type never
     * repeats either of the last two.
     */
    static Creature.Type oldMatrixType = Creature.Type.NOTHING;
    /**
     * Scratch list that prepareNextMatrixType fills and clears within one call, so it is empty
     * between calls.
     */
    static List<Creature.Type> matrixTypeList = new ArrayList<Creature.Type>();
    /**
     * Direction passed to the next CreatureMatrix; only DOWN, LEFT or RIGHT are assigned here.
     */
    static Controller.Button matrixDirection = Controller.Button.NONE;

    /**
     * Returns null when the type has no multisegment texture, either because the switch has no
     * case for it or because the helper field is null. MOUCHA and KOMAR become six-legged
     * HexapodCreatures; all other listed types become plain MultitexCreatures.
     */
    public static MultitexCreature createMultiCreature(Creature.Type typ)
    {
        MultisegmentTexture tex = null;
        MultitexCreature creature = null;
        try
        {
          switch (typ)
          {
            case MOUCHA:
                tex = SeattleGame.helper().tex_moucha;
                break;
            case KOMAR:
                tex = SeattleGame.helper().tex_komar;
                break;
            case MEDUZA:
                tex = SeattleGame.helper().tex_meduza;
                break;
            case CORONA:
                tex = SeattleGame.helper().tex_korona;
                break;
            case ALIEN:
                tex = SeattleGame.helper().tex_alien;
                break;
            case PANZER:
                tex = SeattleGame.helper().tex_panzer;
                break;
            case U_BOAT:
                tex = SeattleGame.helper().tex_u_boat;
                break;
          }
          // Types outside the switch, such as FISH, end here with null, which is what lets
          // createCreature fall back to a single bitmap.
          if (tex == null) return null;
          switch (typ)
          {
            case MOUCHA:
            case KOMAR:
              // Both insect types reuse the MOUCHA leg segments: legs 0–2 take the _L segments and
              // legs 3–5 the matching _P ones.
              creature = new HexapodCreature(typ, tex)
                      .defineLeg(0, TextureSegment.MOUCHA_NOHA_1_L)
                      .defineLeg(1, TextureSegment.MOUCHA_NOHA_2_L)
                      .defineLeg(2, TextureSegment.MOUCHA_NOHA_3_L)
                      .defineLeg(3, TextureSegment.MOUCHA_NOHA_1_P)
                      .defineLeg(4, TextureSegment.MOUCHA_NOHA_2_P)
                      .defineLeg(5, TextureSegment.MOUCHA_NOHA_3_P);
              break;

            default:
              creature = new MultitexCreature(typ);
              creature.setTexture(tex);
          }

          // The name is the lowercased enum name, so U_BOAT becomes "u_boat".
          creature.setName(typ.toString().toLowerCase());
          creature.setGraphicSize(typ.getSize());
          // Creatures and bonus food use z-order 2 and shots use 1.
          creature.setzOrder(2);
          // Rendering is set up last, after the texture and graphic size are in place.
          creature.initRendering();

          CoreApplication.logMsg("createMultiCreature(): " + String.format("%s created.", creature.getName()));
        }
        catch(Exception e)
        {
          // If the exception comes after construction, for example from initRendering, the partly
          // set up creature is still returned below.
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createMultiCreature(%s) err=%s",
                                               typ.toString(), e.getMessage()), true);
        }

        return creature;
    }

    /**
     * Picks MOUCHA or KOMAR with even odds and places the new creature at the given position. A
     * null from createMultiCreature makes setAlpha throw, and the catch turns that into a logged
     * null result.
     */
    public static MultitexCreature createMoucha(PointF targetPosition)
    {
        try
        {
          MultitexCreature cre = createMultiCreature(CoreApplication.rand.nextBoolean() ? Creature.Type.MOUCHA : Creature.Type.KOMAR);
          cre.setAlpha(1.0f);
          // Both types come back as HexapodCreature whenever a texture exists, so in practice the
          // position is set whenever cre is non-null.
          if (cre instanceof HexapodCreature)
          {
            HexapodCreature hexa = (HexapodCreature) cre;
            hexa.setPosition(targetPosition);
          }
          return cre;

        }
        catch(Exception e)
        {
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createMoucha() err=%s",
                                               e.getMessage()), true);
            return null;
        }
    }


    /**
     * Tries the multisegment path first and builds a single-texture Creature only when that yields
     * null; returns null when neither path has a texture.
     */
    public static Creature createCreature(Creature.Type typ)
    {
        BitmapTexture tex = null;
        Creature creature = null;

        try
        {
            MultitexCreature multiCreature = createMultiCreature(typ);
            if (multiCreature != null) return multiCreature;

            // MOUCHA, KOMAR and MEDUZA get here only when their multisegment texture is null, and
            // they then use their _single bitmap.
            switch (typ)
            {
                case MOUCHA:
                    tex = SeattleGame.helper().tex_moucha_single;
                    break;
                case KOMAR:
                    tex = SeattleGame.helper().tex_komar_single;
                    break;
                case MEDUZA:
                    tex = SeattleGame.helper().tex_meduza_single;
                    break;
                case FISH:
                    tex = SeattleGame.helper().tex_fish_y;
                    break;
                case FISH_BLUE_YELLOW:
                    tex = SeattleGame.helper().tex_fish_by;
                    break;
                case SHARK_BLUE:
                    tex = SeattleGame.helper().tex_shark_b;
                    break;
                case SHARK_GRAY:
                    tex = SeattleGame.helper().tex_shark_g;
                    break;
                case SUPERMUF:
                    tex = SeattleGame.helper().tex_muf_green;
                    break;
                case HELICOPTER:
                    tex = SeattleGame.helper().tex_helicopter;
                    break;
                case SHIP:
                    tex = SeattleGame.helper().tex_ship;
                    break;
            }
            // Types with neither kind of texture, CORONA among them when its multisegment texture
            // is missing, give null here.
            if (tex == null) return null;
            creature = new Creature(typ);
            creature.setTexture(tex);

            creature.setName(typ.toString().toLowerCase());
            creature.setGraphicSize(typ.getSize());
            creature.setzOrder(2);
            creature.initRendering();

            CoreApplication.logMsg("createCreature(): " + String.format("%s created.", creature.getName()));

        }
        catch(Exception e)
        {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createCreature(%s) err=%s",
                                   typ.toString(), e.getMessage()), true);
        }

        return creature;
    }

    /**
     * Chooses the next matrix type and its direction. Example: with matrixType FISH and
     * oldMatrixType ALIEN, the list becomes MOUCHA, MEDUZA and CORONA. oldMatrixType turns into
     * FISH, and one of those three is picked at random.
     */
    static void prepareNextMatrixType()
    {
      if (preselectMatrixType != Creature.Type.NOTHING)
      {
        // The preselected path also shifts the current type into oldMatrixType, so the random
        // exclusion still works on the following call.
        oldMatrixType = matrixType;
        matrixType = preselectMatrixType;
        preselectMatrixType = Creature.Type.NOTHING;
      }
      else
      {
        matrixTypeList.add(Creature.Type.ALIEN);
        matrixTypeList.add(Creature.Type.MOUCHA);
        matrixTypeList.add(Creature.Type.FISH);
        matrixTypeList.add(Creature.Type.MEDUZA);
        matrixTypeList.add(Creature.Type.CORONA);

        // remove(Object) drops the first match and does nothing when the type is not in the list,
        // such as NOTHING at start, so at least three candidates remain.
        matrixTypeList.remove(matrixType);
        matrixTypeList.remove(oldMatrixType);

        oldMatrixType = matrixType;

        matrixType = matrixTypeList.get(CoreApplication.rand.nextInt(matrixTypeList.size()));

        // Clearing is needed because the next call adds all five types again.
        matrixTypeList.clear();
      }

      // FISH is always horizontal and CORONA always vertical. MOUCHA is vertical half of the time
      // and MEDUZA only a quarter of the time, since both booleans must be true. ALIEN and any
      // preselected type not listed keep the default, vertical.
      boolean vertical = true;
      if (matrixType == Creature.Type.FISH) vertical = false;
      if (matrixType == Creature.Type.MEDUZA) vertical = (CoreApplication.rand.nextBoolean() && CoreApplication.rand.nextBoolean());
      if (matrixType == Creature.Type.MOUCHA) vertical = (CoreApplication.rand.nextBoolean());
      if (matrixType == Creature.Type.CORONA) vertical = true;
      // A horizontal matrix goes LEFT or RIGHT with even odds.
      if (vertical) matrixDirection = Controller.Button.DOWN;
      else matrixDirection = (CoreApplication.rand.nextBoolean() ? Controller.Button.LEFT : Controller.Button.RIGHT);

      CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.prepareNextMatrixType() type=%s direction=%s",
              matrixType.toString(), matrixDirection.toString()));
    }

    public static Creature.Type getMatrixType()
    {
      return matrixType;
    }
    public static Controller.Button getMatrixDirection()
    {
      return matrixDirection;
    }

    /**
     * Shared scratch counts per type; statPrintCreatures empties it after each use.
     */
    private static Map<Creature.Type, Integer> statMap = new HashMap<Creature.Type, Integer>();

    /**
     * Counts the creatures per type and appends "type=count" pairs separated by spaces, in HashMap
     * order. Example: three ALIENs and two FISH give "alien=3 fish=2", in either order.
     */
    private static void statPrintCreatures(StringBuilder sb, Creature[] creatures)
    {
      for (Creature c : creatures)
      {
        Creature.Type typ = c.getType();
        Integer num = (statMap.containsKey(typ) ? statMap.get(typ) : 0);
        // The Integer is unboxed, incremented and boxed again before it is stored.
        statMap.put(typ, ++num);
      }

      int ns = 0;
      for (Map.Entry<Creature.Type, Integer> entr : statMap.entrySet())
      {
        // Each stored count is at least 1, so ns is positive after the first entry and every later
        // pair gets a leading space; ns is used for nothing else.
        if (ns > 0) sb.append(" ");
        ns += entr.getValue();
        sb.append(String.format(Locale.ENGLISH, "%s=%d", entr.getKey().toString().toLowerCase(), entr.getValue()));
      }

      statMap.clear();
    }

    /**
     * Builds the matrix from the type and direction chosen by the last prepareNextMatrixType, then
     * logs two lines: the matrix's own description and its per-type counts. Returns null if
     * construction throws.
     */
    static CreatureMatrix createMatrix(int xTargetNum, int yLineNum, float incrementZoom)
    {
        CreatureMatrix creatureMatrix = null;
        try
        {
          creatureMatrix = new CreatureMatrix(xTargetNum, yLineNum, 66.0f, 43.0f, 177.0f, incrementZoom, matrixType, matrixDirection);

          StringBuilder sb = new StringBuilder();
          sb.append("SeattleSpriteFactory.createMatrix() ");
          // The prefix length is saved so the second log line can reuse the prefix after
          // truncation.
          int basicLogLength = sb.length();
          sb.append(creatureMatrix.toString());
          CoreApplication.logMsg(sb.toString());

          // Cutting back to the prefix drops the first message, so the second line holds only the
          // counts.
          sb.setLength(basicLogLength);
          statPrintCreatures(sb, creatureMatrix.getCreatures());
          CoreApplication.logMsg(sb.toString());
        }
        catch(Exception e)
        {
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createMatrix() err=%s",
                                               e.getMessage()), true);
        }

        return creatureMatrix;
    }


    /**
     * Pool of GLBall textures; shots draw from it through createGLBall and put balls back through
     * returnTexture.
     */
    private static final Queue<GLBall> GLBallReservoir = new LinkedList<>();

    /**
     * Reuses a pooled ball when one exists, otherwise makes a new one. Like every method touching
     * the pools, it synchronizes on the class.
     */
    private static synchronized GLBall createGLBall()
    {
      if (!GLBallReservoir.isEmpty())
        return GLBallReservoir.poll();
      else
        return new GLBall();
    }


    private static final Queue<MultisegmentTexture> GLCoroReservoir = new LinkedList<>();

    /**
     * Same pooling pattern as createGLBall, for MultisegmentTexture objects.
     */
    private static synchronized MultisegmentTexture createGLCoro()
    {
      if (!GLCoroReservoir.isEmpty())
        return GLCoroReservoir.poll();
      else
        return new MultisegmentTexture();
    }

    /**
     * Marks only pooled objects as uninitialized; textures currently held by shots are not
     * touched.
     */
    static synchronized void reset()
    {
      for (GLBall elem : GLBallReservoir) elem.setInitialized(false);
      for (MultisegmentTexture elem : GLCoroReservoir) elem.setInitialized(false);
    }

    /**
     * Calls deinit on pooled objects only; textures in use stay as they are.
     */
    static synchronized void deinit()
    {
      for (GLBall elem : GLBallReservoir) elem.deinit();
      for (MultisegmentTexture elem : GLCoroReservoir) elem.deinit();
    }

    /**
     * Only GLBall textures go back into the pool; helper-owned textures passed in are ignored.
     * Each call, whatever its argument, also deinits every pooled MultisegmentTexture.
     */
    public static synchronized void returnTexture(GLTexture texture)
    {
        if (texture instanceof GLBall)
        {
          GLBall ball = (GLBall) texture;
          GLBallReservoir.add(ball);
        }
        for (MultisegmentTexture elem : GLCoroReservoir) elem.deinit();
    }



    /**
     * Builds a shot for the type. Most types use a texture held by the helper, while LASER_ALIEN
     * types and unlisted ones take a pooled GLBall. The switch then sets the size, colors and spin
     * per type.
     */
    public static Shot createShot(Shot.Type typ)
    {
        GLTexture tex = null;
        Shot shot = null;

        try
        {
          switch (typ)
          {
            case RADIOAKTIV_1:
                tex = SeattleGame.helper().tex_radioaktiv;
                break;
            case KORONA_1:
                tex = SeattleGame.helper().tex_korona_shot;
                break;
            case KORONA_2:
            case KORONA_3:
                tex = SeattleGame.helper().tex_korona_shot_big;
                break;
            case LASER_1:
                tex = SeattleGame.helper().tex_laser_ball_1;
                break;
            case LASER_2:
                tex = SeattleGame.helper().tex_laser_ball_2;
                break;
            case LASER_3:
                tex = SeattleGame.helper().tex_laser_ball_3;
                break;
            case LASER_4:
                tex = SeattleGame.helper().tex_laser_ball_4;
                break;
            case PLASMA_1:
                tex = SeattleGame.helper().tex_laser_ball_5;
                break;
            case PLASMA_2:
                tex = SeattleGame.helper().tex_laser_ball_6;
                break;
            case PLASMA_3:
                tex = SeattleGame.helper().tex_laser_lightning;
                break;
            case LASER_ALIEN_1:
            case LASER_ALIEN_2:
            case LASER_ALIEN_3:
                tex = createGLBall();
                break;

            default:
                tex = createGLBall();
                break;
          }

          // The base damage and color come from the type; the switch below may overwrite the
          // color.
          shot = new Shot(tex);
          shot.setName("shot-" + typ.toString().toLowerCase());
          shot.setzOrder(1);
          shot.setDamage(typ.getPower());
          shot.setColor(typ.getColor());
          shot.setFadeAlpha(1.0f); // non-transparent (normal rendering)
          // The per-type sizes below are written through the PointF returned by getShotSize.
          PointF size = shot.getShotSize();

          boolean laser = false;
          switch (typ)
          {
            case RADIOAKTIV_1:
                shot.setColor(typ.getColor(), 0xff000000, 0xff000000);
                // Spin speed is 373 plus a random value up to 23×23 = 529, so it lies in [373,
                // 902). Its sign comes from nextInt(2)*2−1, giving −1 or +1. Example: nextFloat
                // 0.5 and nextInt 0 give −637.5.
                shot.setRotation(0.0f, (373.0f + CoreApplication.rand.nextFloat()*23.0f*23.0f) * (CoreApplication.rand.nextInt(2)*2.0f - 1.0f), 0.0f);
                tex.setAspectSize(1.0f, 1.0f);
                tex.setTargetRectangleAspectRatio(1.0f, 1.0f);
                size.set(27.0f, 27.0f);
                break;
            case KORONA_1:
            case KORONA_2:
            case KORONA_3:
                // Each KORONA level gets its own second color; all three share the same third
                // color.
                if (typ == Shot.Type.KORONA_1) shot.setColor(typ.getColor(),  0xff404040, 0x80000000);
                if (typ == Shot.Type.KORONA_2) shot.setColor(typ.getColor(),  0xff804000, 0x80000000);
                if (typ == Shot.Type.KORONA_3) shot.setColor(typ.getColor(),  0xff0000ff, 0x80000000);

                float shotSize = 27.0f;
                // KORONA_1 is 19 wide and the other levels 27; the texture from the helper must be
                // a CoronaTexture for the size cast to work.
                if (typ == Shot.Type.KORONA_1) shotSize = 19.0f;

                ((CoronaTexture) tex).setSize(shotSize);
                size.set(shotSize, shotSize);
                // Spin is 223 plus up to 223 for KORONA_1, giving [223, 446), and plus up to 123
                // for the bigger ones, giving [223, 346), with a random sign.
                shot.setRotation(0.0f, (223.0f + CoreApplication.rand.nextFloat()*(typ == Shot.Type.KORONA_1 ? 223.0f : 123.0f)) * (CoreApplication.rand.nextInt(2)*2.0f - 1.0f), 0.0f);
                tex.setAspectSize(1.0f, 1.0f);
                tex.setTargetRectangleAspectRatio(1.0f, 1.0f);
                break;
            case LASER_1:
                size.set(12.0f, 17.0f);
                laser = true;
                break;
            case LASER_2:
                size.set(13.0f, 23.0f);
                laser = true;
                break;
            case LASER_3:
                size.set(15.0f, 27.0f);
                laser = true;
                break;
            case LASER_4:
                size.set(17.0f, 33.0f);
                laser = true;
                break;
            case PLASMA_1:
                size.set(21.0f, 21.0f);
                laser = true;
                break;
            case PLASMA_2:
                size.set(23.0f, 23.0f);
                laser = true;
                break;
            case PLASMA_3:
                // The 28×28 size goes both to the shot and to the texture, which must be a
                // MultisegmentTexture for the cast to work.
                int ds = 28;
                size.set(ds, ds);
                ((MultisegmentTexture) tex).setSize(28.0f);
                tex.setAspectSize(1.0f, 1.0f);
                tex.setTargetRectangleAspectRatio(1.0f, 1.0f);
                shot.setColor(0xffffffff, 0xffffffc0, 0xffc0ffc0);
                laser = true;
                break;
            case LASER_ALIEN_1:
                size.set(7.0f, 11.0f);
                laser = true;
                break;
            case LASER_ALIEN_2:
                size.set(9.0f, 13.0f);
                laser = true;
                break;
            case LASER_ALIEN_3:
                size.set(11.0f, 13.0f);
                laser = true;
                break;

            // Unlisted types keep their pooled GLBall at 10×10 with no spin or color change.
            default:
                size.set(10.0f, 10.0f);
                break;
          }

          // Every laser and plasma type gets the RADIOAKTIV spin range, and its color is set last
          // with the single-color call, after any per-type setColor above.
          if (laser)
          {
              shot.setRotation(0.0f, (373.0f + CoreApplication.rand.nextFloat()*23.0f*23.0f) * (CoreApplication.rand.nextInt(2)*2.0f - 1.0f), 0.0f);
              shot.setColor(0xffffffff);
          }
        }
        catch(Exception e)
        {
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createShot(%s) err=%s",
                                 typ.toString(), e.getMessage()), true);
        }

        return shot;
    }


    /**
     * Builds a 60×60 bonus item that flutters, with a fill color by type. Types other than the six
     * listed leave tex null, and the food is still built with it.
     */
    public static BonusFood createBonusFood(Creature.Type typ)
    {
        MultisegmentTexture tex = null;
        BonusFood food = null;

        try
        {
            switch (typ)
            {
              case BONUS_MEDIKIT:
                tex = SeattleGame.helper().tex_bonus_med;
                break;
              case BONUS1:
                tex = SeattleGame.helper().tex_bonus_1;
                break;
              case BONUS2:
                tex = SeattleGame.helper().tex_bonus_2;
                break;
              case BONUS3:
                tex = SeattleGame.helper().tex_bonus_3;
                break;
              case BONUS4:
                tex = SeattleGame.helper().tex_bonus_4;
                break;
              case BONUS5:
                tex = SeattleGame.helper().tex_bonus_5;
                break;
            }

            food = new BonusFood(typ);
            food.setTexture(tex);
            PointF size = food.getSize();
            // The fixed 60×60 size is written into the food's PointF, and setGraphicSize below
            // also applies the type's own size.
            size.x = 60.0f;
            size.y = 60.0f;

            // Random flutter parameters: the first two lie in [5, 8), the third in [0, 8π), the
            // fourth in [0, 2π), the fifth in [2.3, 2.5) and the last in [2.3, 4.0).
            food.initFlutterEffect(5.0f + CoreApplication.rand.nextFloat() * 3.0f, 5.0f + CoreApplication.rand.nextFloat() * 3.0f, 3.1415927f*8.0f*CoreApplication.rand.nextFloat(), 3.1415927f*2.0f*CoreApplication.rand.nextFloat(),
                                   2.3f + CoreApplication.rand.nextFloat() * 0.2f, 2.3f + CoreApplication.rand.nextFloat() * 1.7f);

            food.setName(typ.toString().toLowerCase());
            food.setGraphicSize(typ.getSize());
            food.setzOrder(2);

            int frangeColor;
            int fillColor;
            int markColor;
            markColor = 0xffffffff;
            frangeColor = 0xc0ff0000;
            // BONUS_MEDIKIT and any other unlisted type fall to the white default fill.
            switch (typ)
            {
              case BONUS1: fillColor = 0xff0060ff; break;
              case BONUS2: fillColor = 0xff8000ff; break;
              case BONUS3: fillColor = 0xff00ff00; break;
              case BONUS4: fillColor = 0xffc0ff00; break;
              case BONUS5: fillColor = 0xffff8080; break;
              default: fillColor = 0xffffffff; break;
            }
            food.setColorTriple(fillColor, frangeColor, markColor);

            // Rendering is set up only after the texture, size and colors are all assigned.
            food.initRendering();

            CoreApplication.logMsg("createBonusFood(): " + String.format("%s created.", food.getName()));
        }
        catch(Exception e)
        {
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createBonusFood(%s) err=%s",
                                               typ.toString(), e.getMessage()), true);
        }

        return food;
    }
}
