/*
 * Builds and drives a rectangular formation of enemy creatures. The constructor sorts the grid
 * slots at random into normal, special and super groups and creates one creature per slot, with
 * type, colours, health and shot chosen by the matrix type. It then derives the spacing, the slot
 * offsets and the bounding area from the largest creature. After initialUpdatePositions, each
 * frame placeCreaturesToPositions takes targets from a MatrixMovement, gameStep moves creatures
 * through the NONE, ALIVE, KILLED and DEAD states while counting the dead, and render draws the
 * visible ones.
 */
package game.matrix;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import app.CoreApplication;

import game.SeattleSpriteFactory;
import game.elements.Creature;
import game.elements.Element;
import game.elements.MultitexCreature;
import game.elements.Shot;
import game.geometry.Calculate;
import game.movement.TargetMover;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class SquareMatrix
{
    private int numberX, numberY;

    Creature.Type matrixType;
    /**
     * These are the default gaps; the constructor shrinks them for large grids before the spacing
     * is derived from them.
     */
    private int creatureGapX = 20, creatureGapY = 10;
    private float spacingX, spacingY;

    /**
     * Holds one creature per grid slot, including empty staggered slots, so every loop can
     * dereference each entry without a null check.
     */
    private Creature[] creatures = null;

    /**
     * Base widths cached by initialUpdatePositions; each frame they are scaled by the movement's
     * scale factor rather than compounding the current size.
     */
    private float[] creatureSize = null;
    private PointF[] creaturePositions = null;

    private final RectF matrixArea = new RectF();
    private RectF enterArea = new RectF();
    private RectF leaveArea = new RectF();
    /**
     * isDead compares this count to creatures.length, so each creature must be counted once;
     * setDead also sets DEAD, which no branch of gameStep handles again.
     */
    private int dead = 0;
    private boolean canGoAlive = false;

    /**
     * Slot indices are moved between these three lists and never copied, so each index ends up in
     * exactly one of them.
     */
    private List<Integer> normalCreatures = new LinkedList<>();
    private List<Integer> specialCreatures = new LinkedList<>();
    private List<Integer> superCreatures = new LinkedList<>();

    private PointF leaveCenter = new PointF();

    SquareMatrix(int nx, int ny, Creature.Type matrixType)
    {
        numberX = nx;
        numberY = ny;
        this.matrixType = matrixType;

        // For example, a 6x4 grid uses gaps of 10 and 0 instead of 20 and 10.
        if (numberX >= 6) creatureGapX = 10;
        if (numberY >= 4) creatureGapY = 0;
        // Runs after matrixType is assigned, because the type chooses the creature kinds, colours
        // and staggering.
        initSquareCreatureMatrix(nx, ny, matrixArea);
    }

    public PointF[] getCreaturePositions()
    {
        return creaturePositions;
    }

    public void setEnterArea(RectF enterArea)
    {
        // Until this is called, enterArea is an empty RectF, which contains no point, so no
        // creature can leave the NONE state.
        this.enterArea = enterArea;
    }

    public void setLeaveArea(RectF leaveArea)
    {
        this.leaveArea = leaveArea;
        // The cached centre is the reference point for the out-of-range test in gameStep.
        leaveCenter.x = this.leaveArea.centerX();
        leaveCenter.y = this.leaveArea.centerY();
    }

    public int getDead() {
        return dead;
    }

    public void setCanGoAlive(boolean canGoAlive) {
        this.canGoAlive = canGoAlive;
    }

    public boolean isDead() {
        return getDead() == creatures.length;
    }

    float getSpacingX() {
        return spacingX;
    }

    float getSpacingY() {
        return spacingY;
    }

    RectF getMatrixArea() {
        return matrixArea;
    }

    Creature[] getCreatures() {
        return creatures;
    }

    public void setMatrixType(Creature.Type matrixType)
    {
        this.matrixType = matrixType;
    }

    /**
     * Maps slot i to column i % nx and row i / nx, scaled by the spacing; with staggering, even
     * rows move left by half a step and drop their first slot.
     */
    private PointF[] generateMatrixPositions(int nx, int ny, float spacingX, float spacingY, boolean isAlienMatrix)
    {
        PointF[] points = null;
        try {
            points = new PointF[nx * ny];
            for (int i = 0; i < points.length; i++) {
                float x = i % nx;
                float y = i / nx;
                // even rows are shifted by half a step, their first slot stays empty
                if (isAlienMatrix && (y % 2 == 0)) {
                    if (x == 0) {
                        points[i] = null;
                        continue;
                    } else
                        x -= 0.5;
                }
                // For example, with nx = 4 and staggering, row 0 gives null, 0.5, 1.5 and 2.5
                // spacing steps and row 1 gives 0, 1, 2 and 3.
                points[i] = new PointF(x * spacingX, y * spacingY);
            }
        } catch (Exception e) {
            // After a failure the returned array is null or only partly filled.
            String msg = String.format(Locale.ENGLISH, "SquareMatrix.generateMatrixPositions(%d, %d, %.1f, %.1f) err=%s", nx, ny, spacingX, spacingY, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
        return points;
    }

    private void initSquareCreatureMatrix(int nx, int ny, RectF area)
    {
        try {
            // размерности прямоугольника
            int objectCount = nx * ny;

            // выделить память под массив объектов
            creatures = new Creature[objectCount];
            float maxsx = 0, maxsy = 0;
            Arrays.fill(creatures, null);

            // разместить объекты
            normalCreatures.clear();
            for (int i = 0; i < creatures.length; i++)
                normalCreatures.add(i);

            // For example, 24 slots give 24/4 + 1 + 0..2, so 7 to 9 special slots.
            int specialNumber = creatures.length / 4 + 1 + CoreApplication.rand.nextInt(3);
            specialCreatures.clear();
            for (int i = 0; i < specialNumber; i++) {
                if (normalCreatures.size() == 0) break;
                int i1 = CoreApplication.rand.nextInt(normalCreatures.size());
                specialCreatures.add(normalCreatures.get(i1));
                normalCreatures.remove(i1);
            }

            // With 24 slots this gives 3 or 4 super slots.
            int superNumber = creatures.length / 7 + CoreApplication.rand.nextInt(2);
            superCreatures.clear();
            for (int i = 0; i < superNumber; i++) {
                if (normalCreatures.size() == 0) break;
                // Super slots are promoted from the special group first; normal slots are used
                // only once no special slots remain.
                if (specialCreatures.size() > 0) {
                    int i1 = CoreApplication.rand.nextInt(specialCreatures.size());
                    superCreatures.add(specialCreatures.get(i1));
                    specialCreatures.remove(i1);
                } else {
                    int i1 = CoreApplication.rand.nextInt(normalCreatures.size());
                    superCreatures.add(normalCreatures.get(i1));
                    normalCreatures.remove(i1);
                }
            }

            for (int i = 0; i < creatures.length; i++) {
                Creature.Type ct = Creature.Type.NOTHING;
                // Because the lists are disjoint, exactly one of these three flags is true.
                boolean normal = normalCreatures.contains(i);
                boolean special = specialCreatures.contains(i);
                boolean isSuper = superCreatures.contains(i);

                switch (matrixType) {
                    case FISH:
                        ct = normal ? Creature.Type.FISH : Creature.Type.FISH_BLUE_YELLOW;
                        break;
                    case ALIEN:
                        ct = Creature.Type.ALIEN;
                        break;
                    case MEDUZA:
                        ct = Creature.Type.MEDUZA;
                        break;
                    case MOUCHA:
                        // A MOUCHA matrix puts KOMAR creatures in normal slots and MOUCHA
                        // creatures in special and super slots.
                        ct = normal ? Creature.Type.KOMAR : Creature.Type.MOUCHA;
                        break;
                    case CORONA:
                        ct = Creature.Type.CORONA;
                        break;
                    default:
                        break;
                }
                Creature creature = SeattleSpriteFactory.createCreature(ct);
                creature.setState(Creature.State.NONE);
                creature.setTargetMover(new TargetMover(creature.getPosition()));
                // Special and super slots fire the second laser unless a type-specific branch
                // below overrides it.
                creature.setShotType(normal ? Shot.Type.LASER_ALIEN_1 : Shot.Type.LASER_ALIEN_2);
                creature.setDamageHalflife(0.5);

                int c = 0, c1 = 0, c2 = 0;

                if (matrixType == Creature.Type.ALIEN) {
                    c = 0xFF008000; c1 = Color.WHITE; c2 = Color.TRANSPARENT;
                    if (special) {
                        c = Color.RED;
                        creature.setHealth(creature.getHealth()*1.5f);
                    }
                    // Special and super never both apply, so a super alien gets only the 2.5
                    // health factor and the radioactive shot.
                    if (isSuper) {
                        c = Color.BLUE;
                        creature.setShotType(Shot.Type.RADIOAKTIV_1);
                        creature.setHealth(creature.getHealth()*2.5f);
                    }
                }

                if (matrixType == Creature.Type.CORONA) {
                    if (isSuper) creature.setShotType(Shot.Type.KORONA_3);
                    if (special) creature.setShotType(Shot.Type.KORONA_2);
                    if (normal) creature.setShotType(Shot.Type.KORONA_1);
                }

                if (matrixType == Creature.Type.MOUCHA) {
                    c = isSuper ? 0xFFE0E000 : 0xFF80E000; c1 = isSuper ? 0xFF800000 : 0xFF0040C0; c2 = 0x80805000;
                }
                if (matrixType == Creature.Type.KOMAR) {
                    c = isSuper ? 0xFFE0E000 : 0xFF80E000; c1 = isSuper ? 0x80FF8000 : 0x8000FFFF; c2 = 0x80805000;
                }
                if (matrixType == Creature.Type.MEDUZA) {
                    c = isSuper ? 0xC000FF80 : (special ? 0x80EE2A7B : 0x80FFFF80); c1 = isSuper ? 0xC0FF0000 : 0xFFC0C000; c2 = isSuper ? 0xC0FFFF00 : 0x8000FF00;
                }
                if (matrixType == Creature.Type.CORONA) {
                    c = isSuper ? 0xC000FF80 : (special ? 0xC0FF2A90 : 0x8060FF60); c1 = isSuper ? 0xC0FF0000 : 0xFFC0C000; c2 = isSuper ? 0x8000FF00 : 0xC0C00040;
                }
                creature.setColorTriple(c, c1, c2);

                if (matrixType == Creature.Type.MEDUZA) {
                    if (special) {
                        // The size vector is changed in place, before the maximum is taken, so
                        // enlarged special creatures widen the spacing.
                        creature.getSize().x *= 1.1f;
                        creature.getSize().y *= 1.1f;
                    }
                }
                creatures[i] = creature;

                if (maxsx < creature.getSize().x)
                    maxsx = creature.getSize().x;
                if (maxsy < creature.getSize().y)
                    maxsy = creature.getSize().y;
            }
            // The largest creature sets a single step, so every creature fits its cell; for
            // example, width 50 with gap 20 gives spacingX = 70.
            spacingX = maxsx + creatureGapX;
            spacingY = maxsy + creatureGapY;
            boolean movingpattern = false;
            // These types get staggered rows; the others, ALIEN included, use a plain grid.
            switch (matrixType) {
                case MEDUZA:
                case CORONA:
                case MOUCHA:
                case FISH:
                    movingpattern = true;
                    break;
                default:
                    movingpattern = false;
                    break;
            }
            creaturePositions = generateMatrixPositions(nx, ny, spacingX, spacingY, movingpattern);
            // The area spans half a step beyond the outer slots; with spacingX = 70 and nx = 4, x
            // runs from -35 to 245.
            area.set(-spacingX / 2, -spacingY / 2, spacingX * nx - spacingX / 2, spacingY * ny - spacingY / 2);
        } catch (Exception e)
        {
            String msg = String.format(Locale.ENGLISH, "SquareMatrix.initSquareCreatureMatrix(%d, %d) err=%s", nx, ny, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    /**
     * Must run after construction and before placeCreaturesToPositions, which reads creatureSize;
     * empty staggered slots are marked DEAD here, so they count towards isDead.
     */
    void initialUpdatePositions()
    {
        creatureSize = new float[creatures.length];
        for (int i=0; i<creatures.length; i++) {
            if (isPositionEmpty(i))
                setDead(creatures[i]);
            else
                creatureSize[i] = creatures[i].getSize().x;
        }
    }

    /**
     * This is the only place where dead grows.
     */
    private void setDead(Creature creature)
    {
        creature.setState(Creature.State.DEAD);
        dead++;
    }
    private boolean isPositionEmpty(int iposition)
    {
        return creaturePositions[iposition] == null;
    }

    /**
     * For each occupied slot, asks the movement for x, y, heading and scale, and sets the
     * creature's target, graphic size and alpha from them.
     */
    void placeCreaturesToPositions(MatrixMovement movement, float speedZoom, double dt)
    {
        float newRotation = 0f;
        boolean flipX = false;
        boolean useInheritedRotation = false;

        int i = 0;
        try {
            for (i = 0; i < creatures.length; i++) {
                if (isPositionEmpty(i))
                    continue;

                // расчет перемещения объекта
                float p[] = movement.getPositionForOffset(creaturePositions[i], i);
                // WavyMovement returns the same array on every call, so the values are used before
                // the next slot's call overwrites them.
                float x = p[0];
                float y = p[1];
                creatures[i].getTargetPosition().set(x, y);
                // p[3] scales both the size and the opacity; WavyMovement always gives 1.
                creatures[i].setGraphicSize(creatureSize[i] * p[3]);
                creatures[i].setAlpha(p[3]);

                // Multi-texture creatures get position and size but no rotation here.
                if (creatures[i] instanceof MultitexCreature)
                    ;
                else if (creatures[i].getState() == Creature.State.ALIVE) {
                    // useInheritedRotation stays false in this method, so every alive creature
                    // takes its rotation from its own heading, -p[2].
                    if (useInheritedRotation) {
                        creatures[i].setFlipX(flipX);
                        creatures[i].setRotation(newRotation);
                    } else {
                        creatures[i].setCreatureRotation(-p[2], speedZoom, dt);
                        flipX = creatures[i].getFlipX();
                        newRotation = creatures[i].getRotation();
                    }
                }
            }
        } catch (Exception e)
        {
            // An exception ends the loop, so the slots after i keep last frame's targets.
            String msg = String.format(Locale.ENGLISH, "SquareMatrix.placeCreaturesToPositions() i=%d err=%s", i, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    /* Установка скорости движения существ */
    void setSpeed(float speed)
    {
        for (Creature ei : creatures) {
            // Gives a factor in [0.95, 1.05); for a speed of 100, each creature gets between 95
            // and 105.
            float sc = 2*CoreApplication.rand.nextFloat() - 1;
            float ssc = sc * 0.05f + 1;
            ei.setSpeed(speed * ssc);
        }
    }

    void render()
    {
        try {
            // Creatures in NONE or DEAD are not drawn; KILLED ones are drawn while they finish.
            for (Creature ei : creatures)
                if (ei.getState() == Creature.State.ALIVE || ei.getState() == Creature.State.KILLED)
                    ei.render();
        } catch (Exception e)
        {
            String msg = String.format(Locale.ENGLISH, "SquareMatrix.render() err=%s", e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }

    /**
     * The state checks are separate ifs rather than else branches, so a creature made ALIVE in
     * this pass is stepped in the same frame, and one killed by its step is also handled by the
     * KILLED branch.
     */
    void gameStep(double dt)
    {
        try {
            for (Creature creature : creatures) {
                if (creature.getState() == Creature.State.NONE) {
                    // On entry, the position snaps to the target, so the creature appears in its
                    // slot and fades in over 1.0.
                    if (canGoAlive && enterArea.contains(creature.getTargetPosition().x, creature.getTargetPosition().y)) {
                        creature.getPosition().set(creature.getTargetPosition());
                        creature.setState(Creature.State.ALIVE);
                        creature.setFadeInterval(1.0);
                    } else {
                        // A waiting creature whose target has drifted more than 1500 away from the
                        // leave centre is dropped as DEAD and counted, so isDead() can still
                        // become true.
                        if (Calculate.distance(creature.getTargetPosition(), leaveCenter) > 1500) {
                            setDead(creature);

                            String msg = String.format(Locale.ENGLISH, "SquareMatrix.gameStep(%.3f) creature %s out of range (%s)", dt, creature.getName(), creature.getTargetPosition().toString());
                            CoreApplication.logMsg(msg, true);
                        }
                    }
                }
                if (creature.getState() == Creature.State.ALIVE) {
                    // Once an alive creature's target leaves leaveArea it is told to leave, but it
                    // is still stepped in that frame.
                    if (!leaveArea.contains(creature.getTargetPosition().x, creature.getTargetPosition().y))
                        creature.leave();
                    creature.gameStep(dt);
                }
                if (creature.getState() == Creature.State.KILLED) {
                    creature.gameStep(dt);
                    // A killed creature is counted as dead only once its element reports DONE.
                    if (creature.getElementState() == Element.State.DONE)
                        setDead(creature);
                }
            }
        } catch (Exception e) {
            String msg = String.format(Locale.ENGLISH, "SquareMatrix.gameStep(%.3f) err=%s", dt, e.getMessage());
            CoreApplication.logMsg(msg, true);
        }
    }
}
