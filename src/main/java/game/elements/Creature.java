/*
 * Models an in-game creature, usually an enemy. It holds health and tracks damage, shoots at the
 * nearest player and animates its orientation and size. damage() drains health and plays a hit
 * sound; at zero health it credits the killing player and calls leave(), which marks the creature
 * KILLED and starts a random spin. fire() builds a Shot whose direction combines aim at the
 * nearest player with random, level-dependent spread. gameStep() decays the damage wobble, runs
 * the shooting timer and drives fish pulsing. setCreatureRotation() chooses flip and tilt per type
 * from the heading.
 */
package game.elements;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTexture;

import game.BaseGame;
import game.Controller;
import game.GameState;
import game.SeattleGame;
import game.SeattleSpriteFactory;
import game.elements.player.Player;
import game.elements.player.SeattlePlayer;
import game.geometry.Calculate;
import game.matrix.CreatureMatrix;
import game.movement.CreatureVisualizer;
import game.movement.TargetMover;

import java.util.Locale;

import media.MediaManager;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

public class Creature extends SceneElement implements HealthElement, ShootingElement {
  
  /**
   * Width is the type's base size and height is that size times yFactor. The getter returns this
   * live object, so callers see later updates.
   */
  private final PointF marginSize = new PointF();
  private GLTexture texture = null;
  
  public static final boolean hexapodVisualisationEnabled = false;
  public static final boolean hexapodLegsVisualisationEnabled = false;
  
  public PointF getMarginSize() {
    return this.marginSize;
  }
  
  /**
   * Example: SHARK_BLUE has size 140 and yFactor 0.5, giving a margin of 140 by 70. Call this
   * again after setType, because setting the type alone does not refresh the margin.
   */
  public void updateMargin() {
    this.marginSize.x = this.type.getSize();
    this.marginSize.y = this.type.getSize() * this.type.getyFactor();
  }
  
  /**
   * Also recomputes the margin, so the margin matches the type current at the time of the call.
   */
  public void setTexture(GLTexture texture) {
    this.texture = texture;
    this.setGlElement(texture);
    updateMargin();
  }
  
  
  /**
   * Each constant keeps only a base size in pixels and a yFactor. The number and label passed to
   * the constructor are not stored, so getSize and getyFactor are all a Type exposes.
   */
  public enum Type {
    NOTHING      (0 , "NOTHING"           , 0,     1),
    FISH         (1 , "RYBA_ŽLUTÁ"        , 80,    1),
    FISH_BLUE_YELLOW(2, "RYBA_MODROŽLUTÁ" , 80,    1),
    SHARK_BLUE   (3, "ŽRALOK_MODRÝ"       , 140,   0.5f),
    SHARK_GRAY   (4, "ŽRALOK_ŠEDÝ"        , 140,   0.5f),
    MEDUZA       (5, "MEDŮZA"             , 80,    1),
    KOMAR        (6, "KOMÁR"              , 77,    1),
    MOUCHA       (7, "MOUCHA"             , 80,    1),
    HELICOPTER   (8, "VRTULNÍK"           , 80,    0.5f),
    SHIP         (9, "LOĎ"                , 200,   0.27f),
    CORONA       (10,"CORONA"             , 107,   1),
    ALIEN        (11,"ALIEN"              , 80,   0.77f),
    SUPERMUF     (13,"SUPERMUF"           , 100,   1),
    PANZER       (14,"PANZER"             , 120,   0.44f),
    U_BOAT       (15,"U-BOAT"             , 205,   0.27f),
    ZEPPELIN     (16,"ZEPPELIN"           , 205,   0.27f),
    ZEPPELIN_GROSS(17,"ZEPPELIN-GROSS"    , 333,   0.27f),
    BALLON0        (18,"BALLON0"             , 120,   1),
    BONUS_MEDIKIT(31,"BONUS MEDIKIT", 60,1),
    BONUS1        (28,"BONUS1 LASER FAST", 60,1),
    BONUS2        (33,"BONUS2 PLASMA FAST", 60,1),
    BONUS3        (37,"BONUS3 DOUBLE LASER", 60,1),
    BONUS4        (27,"BONUS4 LASER LEVEL", 60,1),
    BONUS5        (27,"BONUS5 PLASMA LEVEL", 60,1);
    
    private final float size;
    private final float yFactor;
    
    Type(int value, String name, float size, float yFactor) {
      this.size = size;
      this.yFactor = yFactor;
    }
    
    public float getSize() {
      return size;
    }
    
    public float getyFactor() {
      return yFactor;
    }
  }
  
  private Type type = Type.NOTHING;
  
  public Type getType() {
    return type;
  }
  
  public void setType(Type type) {
    this.type = type;
  }
  
  /**
   * getValue exposes the number and toString returns the label. Creatures start ALIVE, and leave()
   * switches them to KILLED.
   */
  public enum State {
    NONE   (0, "NONE"),
    ALIVE  (1, "ALIVE"),
    KILLED (2, "KILLED"),
    DEAD   (3, "DEAD");
    
    private final int value;
    private final String name;
    
    State(int value, String name) {
      this.value = value;
      this.name = name;
    }
    
    public int getValue() {
      return value;
    }
    
    @Override
    public String toString() {
      return this.name;
    }
  }
  
  private State state = State.ALIVE;
  
  public State getState() {
    return this.state;
  }
  
  public void setState(State state) {
    this.state = state;
  }
  
  
  
  private Shot.Type shotType = Shot.Type.NOTHING;
  public Shot.Type getShotType() {
    return this.shotType;
  }
  public void setShotType(Shot.Type shotType) {
    this.shotType = shotType;
  }
  
  
  /**
   * Zero means idle. fire() sets a tiny positive value so that gameStep starts counting seconds,
   * and gameStep resets it to zero once it passes 5. fishMove reads it to enlarge fish just after
   * they shoot.
   */
  private double timeFromShooting = 0;
  public double getTimeFromShooting() {
    return this.timeFromShooting;
  }
  
  
  private static final boolean renderCreatureFireCross = false;
  private MovingCrossMark creatureFireCross = null;
  
  
  /**
   * Number of seconds it takes damageVisualizationValue to halve in gameStep.
   */
  private double damageHalflife = 1.0;
  public void setDamageHalflife(double damageHalflife) {
    this.damageHalflife = damageHalflife;
  }
  /**
   * Grows by the damage returned from removeHealth in damage(), then decays toward zero in
   * gameStep.
   */
  private double damageVisualizationValue = 0.0;
  public double getDamageVisualizationValue() {
    return this.damageVisualizationValue;
  }
  public void setDamageVisualizationValue(double damageVisualizationValue) {
    this.damageVisualizationValue = damageVisualizationValue;
  }
  
  /**
   * nextFloat lies in [0,1), so the factor lies in (-1,1]. With a value of 20 this gives a random
   * wobble between just above -20 and 20 degrees, drawn again on every call.
   */
  public double getDamageVisualizationRotation() {
    if (this.damageVisualizationValue == 0.0) {
      return 0.0;
    } else {
      return damageVisualizationValue * (1.0f - CoreApplication.rand.nextFloat() * 2.0f);
    }
  }
  
  
  private float health = 0.0f;
  public float getHealth() {
    return health;
  }
  @Override
  public void setHealth(float health) {
    this.health = health;
  }
  
  
  /**
   * The setter stores the caller's object and does not copy it. The same object is passed on to
   * the mover and the visualizer when they exist.
   */
  private PointF targetPosition = new PointF();
  
  public PointF getTargetPosition() {
    return targetPosition;
  }
  
  public void setTargetPosition(PointF targetPosition) {
    this.targetPosition = targetPosition;
    if (this.targetMover != null) {
      this.targetMover.setTarget(targetPosition);
    }
    if (this.creatureVisualizer != null) {
      this.creatureVisualizer.updateTargetPosition(targetPosition);
    }
  }
  
  private TargetMover targetMover = null;
  public TargetMover getTargetMover() {
    return targetMover;
  }
  
  /**
   * Takes a non-null mover, which is dereferenced at once. The mover is seeded with the current
   * position and target, and its speedup uses half the current width. It is then registered as a
   * game-step object with order value -4, and it also reaches the visualizer if one exists.
   */
  public void setTargetMover(TargetMover targetMover) {
    this.targetMover = targetMover;
    targetMover.setPosition(getPosition());
    targetMover.setTarget(targetPosition);
    targetMover.setSpeedup(0, 1.0f / 2.0f * (double) getSize().x, 0.7);
    
    addGameStepObject(targetMover, -4);
    
    if (this.creatureVisualizer != null) {
      this.creatureVisualizer.setTargetMover(targetMover);
    }
  }
  
  /**
   * Makes the size square. For fish, fishMove overwrites the size on every step.
   */
  public void setGraphicSize(float graphicSize) {
    getSize().set(graphicSize, graphicSize);
  }
  
  /**
   * Needs setTargetMover to have run first, or this throws NullPointerException.
   * getMovementDirection has the same requirement.
   */
  public void setSpeed(float speed) {
    targetMover.setSpeed(speed);
  }
  
  public void setColorTriple(int colorClothes, int colorPants, int colorShoe) {
    // do nothing
  }

  public void initialUpdatePosition() {
  }
  
  public float getMovementDirection() {
    return targetMover.getLastDirection();
  }
  
  private CreatureVisualizer creatureVisualizer = null;
  
  /**
   * Runs from the constructor, before any setTargetMover call, so getTargetMover() is still null
   * here. The visualizer receives its mover later, through setTargetMover. Fish get their own
   * arrow color so they can be told apart.
   */
  private void init() {
    resetHealth();
    
    if (BaseGame.SHOW_TARGET_VIS) {
      creatureVisualizer = new CreatureVisualizer(getTargetMover());
      addRenderableObject(creatureVisualizer, 1);
      addGameStepObject(creatureVisualizer, 1);
      
      if (type == Type.FISH || type == Type.FISH_BLUE_YELLOW) {
        creatureVisualizer.getRealPositionArrow().setColor(0xffff00ff);
      }
    }
  }
  
  public CreatureVisualizer getCreatureVisualizer() {
    return creatureVisualizer;
  }
  
  @Override
  public void resetHealth() {
    float FULL_HEALTH = 100.0f;
    setHealth(FULL_HEALTH);
  }
  
  /**
   * While the creature survives, it returns the full damagePower. Once health runs out, it returns
   * only the part beyond what was left. Example: health 100 and damage 30 leave 70 and return 30;
   * health 20 and damage 30 leave 0 and return 10.
   */
  @Override
  public float removeHealth(float damagePower) {
    float remaining = damagePower;
    if (health > damagePower) {
      health -= damagePower;
    } else {
      remaining = damagePower - health;
      health = 0.0f;
    }
    return remaining;
  }
  
  /**
   * A creature counts as dead only at exactly zero, the value removeHealth sets when health is
   * drained.
   */
  public boolean isDead() {
    return health == 0.0f;
  }
  
  
  /**
   * The type is assigned before init() so that init's fish check sees the real type.
   */
  public Creature(Type type) {
    super();
    this.type = type;
    setName("creature");
    init();
  }
  
  /*
  ***************************************************************************
  ***** OTHER
  ***************************************************************************
   */

  @Override
  public float getRenderRotation() {
    // Adds a per-type wobble to the stored rotation. Fish use fishPulsingRotation from fishMove,
    // ALIEN uses half the random damage wobble, and MEDUZA, PANZER and U_BOAT use none.
    double damageVisualization = getDamageVisualizationRotation();
    
    if (getType() == Type.FISH || getType() == Type.FISH_BLUE_YELLOW) {
      // fish use their own pulsing rotation
      damageVisualization = fishPulsingRotation;
    }
    
    if (getType() == Type.ALIEN) {
      damageVisualization /= 2;
    }
    
    if (getType() == Type.MEDUZA || getType() == Type.PANZER || getType() == Type.U_BOAT) {
      damageVisualization = 0;
    }
    
    return getRotation() + ((float)damageVisualization);
  }
  
  @Override
  public void damage(DamageElement damagingElement) {
    // The amount returned by removeHealth goes back to the damaging element and is also added to
    // the damage wobble.
    float damagePower = damagingElement.getDamage();
    float restDamagePower = this.removeHealth(damagePower);
    damagingElement.useDamage(restDamagePower);
    
    this.damageVisualizationValue += restDamagePower;
    
    // play sound
    MediaManager.Media media = MediaManager.Media.NONE;
    
    // r is 0, 1 or 2. A hit plays HIT3 when r is above zero or more than 10 damage remains, so a
    // light hit plays HIT1 only one time in three. The sound is skipped while it is still playing,
    // so rapid hits do not stack it.
    int r = CoreApplication.rand.nextInt(3);
    if (r > 0 || restDamagePower > 10) {
      media = MediaManager.Media.FX_SEATTLE_HIT3;
    } else {
      media = MediaManager.Media.FX_SEATTLE_HIT1;
    }
    
    if (!SeattleGame.mediaManager().isPlaying(media)) {
      SeattleGame.mediaManager().play(media);
    }
    
    // Only a Shot whose parent is a SeattlePlayer credits a kill. Any other killer is just logged.
    // In both cases the creature then leaves.
    if (isDead()) {
      
      if (damagingElement instanceof Shot) {
        Shot shot = (Shot) damagingElement;
        
        if (shot.getParent() instanceof SeattlePlayer) {
          SeattlePlayer parent = (SeattlePlayer) shot.getParent();
          parent.kill(shot, this);
        } else {
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "Creature.damage() %s by %s",
            shot.getParent().getName(), shot.getName()));
        }
      } else {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "Creature.damage() by %s", ((Element) damagingElement).getName()));
      }
      
      this.leave();
    }
  }
  
  /**
   * Can also be called while health remains. In that case the leave sound is skipped, but the
   * KILLED state and the spin still apply.
   */
  public void leave() {
    setState(State.KILLED);
    
    elementLeave(1.5);
    
    if (SeattleGame.state().isGameRunning()) {     // show dino only when game is running, not when screens only
      if (isDead()) {
        playLeaveSound();
      }
    }
    
    if (getType() != Type.MEDUZA) {
      // set random rotation speed when leaving
      float rotSpeed = 177 + 233 * CoreApplication.rand.nextFloat();       // 177 - 410
      
      float rotDirection = CoreApplication.rand.nextInt(2) == 0 ? 1 : -1;       /* kladny ci zaporny smer */
      setRotation(0.0f, rotDirection * rotSpeed, rotSpeed / 5);
    }
  }
  
  @Override
  public void onRemove() {
    super.onRemove();
    
    BaseGame.game().removeRenderingElement(this);
  }
  
  /**
   * Types in the first group play the dino sound and then fall through to also play the splat. The
   * second group plays only the splat. Any other type stays silent.
   */
  private void playLeaveSound() {
    switch (type) {
      case FISH:
      case FISH_BLUE_YELLOW:
      case ALIEN:
      case SUPERMUF:
      case SHARK_BLUE:
      case SHARK_GRAY:
      case HELICOPTER:
      case SHIP:
        SeattleGame.mediaManager().playDino();
        // no break;
      case CORONA:
      case KOMAR:
      case MOUCHA:
      case MEDUZA:
        SeattleGame.mediaManager().playSplt();
        break;
    }
  }
  
  /**
   * Based on the creature's own shotType, not on the shot that killed it. Example: a power of 2
   * gives 20.
   */
  public float getScore() {
    return shotType.getPower() * 10.0f;
  }
  
  /**
   * Places the muzzle as a polar offset from the center: the angle depends on the type, and the
   * distance is a fraction of the current width. Types not listed keep angle 0 and distance 0, so
   * they fire from their center. Example: KOMAR with rotation 90 and width 77 gives angle 0 and
   * distance 30.8, so the muzzle is 30.8 pixels to the right.
   */
  public void updateFirePos(PointF firePos, Shot.Type type) {
    float firePosAngle = 0;
    float firePosDistNorm = 0;
  
    switch (getType()) {
      case KOMAR:
      case MOUCHA:
        firePosAngle = getRotation() - 90;
        firePosDistNorm = 0.4f;
        break;
    
      case ALIEN:
        firePosAngle = getRotation() + 90.0f;
        firePosDistNorm = 0.2f;
        break;
    
      case FISH:
      case FISH_BLUE_YELLOW:
        firePosAngle = getRotation();
        firePosDistNorm = 0.4f;
        break;
      
      case U_BOAT:
        CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
      
        // TODO use specific shot type instead?
        boolean isLaser = type == Shot.Type.LASER_1 || type == Shot.Type.LASER_2 || type == Shot.Type.LASER_3 || type == Shot.Type.LASER_4;
      
        // Lasers come out 20 degrees from the hull. Other shots come out at 160 degrees, or at 250
        // when the matrix is not moving DOWN. When the hull is flipped, the angle is mirrored by
        // adding 180.
        float distAngle = (isLaser ? 20.0f : 160.0f);
      
        if (creatureMatrix != null) {
          if (creatureMatrix.getMatrixDirection() != Controller.Button.DOWN) {
            if (!isLaser) {
              distAngle = 250.0f;
            }
          }
        }
      
      
        firePosDistNorm = (isLaser ? 0.2f : 0.13f);
        if (getFlipX()) {
          firePosAngle = getRotation() + 180f + distAngle;
        } else {
          firePosAngle = getRotation() - distAngle;
        }
    }
  
    // Converts degrees to radians and writes the result into the caller's PointF in place.
    float firePosDist = firePosDistNorm * getSize().x;
    double firePosAngleRad = firePosAngle * PI / 180.0;
    double firePosX = firePosDist * cos(firePosAngleRad) + getPosition().x;
    double firePosY = firePosDist * sin(firePosAngleRad) + getPosition().y;
  
    firePos.x = (float) firePosX;
    firePos.y = (float) firePosY;
  }
  
  @Override
  public Shot fire(float shootDirection, Shot.Type shotType0) {
    Shot shot = SeattleSpriteFactory.createShot(shotType0);
    shot.setParent(this);
    
    timeFromShooting = 0.000001;
    
    // Spread in degrees: (2r1-1) sets a random sign and scale in (-1,1], and 7+23r2 sets a size
    // between 7 and 30. The result lies within about ±30.
    float shootDirDistance = (CoreApplication.rand.nextFloat() * 2.0f - 1.0f) * (CoreApplication.rand.nextFloat() * 23.0f + 7.0f);
    float shotSpeed = 0.0f;   // travel speed in pixels for second
    
    // Only the listed types get a base speed here. LASER_ALIEN_2 pushes its spread 7 degrees
    // further from zero, while KORONA_3 and RADIOAKTIV_1 narrow it.
    switch (shotType0) {
      case LASER_ALIEN_1:
        shotSpeed = 100.0f;
        break;
      
      case LASER_ALIEN_2:
        shotSpeed = 166.0f;
        shootDirDistance += 7 * (shootDirDistance > 0 ? 1 : -1);
        break;
      
      case LASER_ALIEN_3:
        shotSpeed = 278.0f;
        break;
      
      case KORONA_1:
        shotSpeed = 177.0f;
        break;
      
      case KORONA_2:
        shotSpeed = 223.0f;
        break;
      
      case KORONA_3:
        shotSpeed = 297.0f;
        shootDirDistance *= 0.666;
        break;
      
      case RADIOAKTIV_1:
        shootDirDistance *= 0.3;
        shotSpeed = 273.0f;
        break;
    }
    
    float shotSpeedCorrection = 1.0f;
    
    // Level 0 widens the spread by 1.7 and slows some shots by 1.8. Level 1 slows them by 1.3.
    // Level 2 narrows the spread to 0.7. Any other level changes nothing.
    switch (BaseGame.GAME_LEVEL) {
      case 0:
        shootDirDistance *= 1.7f;
        shotSpeedCorrection = 1.8f;
        break;
      
      case 1:
        shotSpeedCorrection = 1.3f;
        break;
      
      case 2:
        shootDirDistance *= 0.7f;
        break;
    }
    
    // A higher shootingAccuracy narrows the spread.
    shootDirDistance /= SeattleGame.game().shootingAccuracy;
    
    // The slowdown applies only to these four types. Example: KORONA_3 at level 0 goes 297/1.8,
    // about 165 pixels per second.
    switch (shotType0) {
      case KORONA_2:
      case KORONA_3:
      case RADIOAKTIV_1:
      case LASER_ALIEN_3:
        shotSpeed /= shotSpeedCorrection;
        break;
    }
    
    shot.setSpeed(shotSpeed);
    
    Player nearestPlayer = SeattleGame.state().getNearestPlayer(getPosition());
    
    if (nearestPlayer != null) {
      float coordX = nearestPlayer.getPosition().x - getPosition().x;
      float coordY = nearestPlayer.getPosition().y - getPosition().y;
      
      double distance = Calculate.distance(coordX, coordY);
      double timeToHitPlayer = distance / (double) shot.getSpeed();
      
      // Half the time, aims ahead of a moving player by the player's speed times the flight time,
      // capped at 1.5 seconds.
      if (CoreApplication.rand.nextInt(2) == 0) {
        // aim to the moving target but not always
        if (nearestPlayer.isMoving()) {
          if (timeToHitPlayer > 1.5) {
            timeToHitPlayer = 1.5;
          }
          
          double angleRad = nearestPlayer.getDirection() * PI / 180.0d;
          double correctionSpeed = nearestPlayer.getSpeed();
          
          coordX += correctionSpeed * timeToHitPlayer * cos(angleRad);
          coordY += correctionSpeed * timeToHitPlayer * sin(angleRad);
        }
      }
      
      double angle;
      
      // Adds the bearing to the player minus shootDirection to the spread. The final direction,
      // shootDirection plus spread, then becomes the absolute bearing plus the spread. When the
      // player sits exactly on the creature, no aim is added.
      if (coordX != 0.0f || coordY != 0.0f) {
        double angle1 = atan2(coordY, coordX);
        angle = angle1 * 180.0d / PI - shootDirection;
        shootDirDistance += angle;
      }
      
      // Uses the distance before the lead correction. Beyond 1.5 seconds of flight the speed grows
      // by a factor of 1 + 0.5*min((t-1.5)/2, 1), at most 1.5 times. Example: distance 700 at 200
      // pixels per second gives t=3.5, so the factor is 1.5 and the speed becomes 300.
      double timeToHitPlayer2 = distance / (double) shot.getSpeed();
      
      if (timeToHitPlayer2 > 1.5) {
        double speed;
        
        // speed up shots to distant targets
        timeToHitPlayer2 -= 1.5;
        timeToHitPlayer2 /= 2.0;
        
        if (timeToHitPlayer2 > 1.0) {
          timeToHitPlayer2 = 1.0;
        }
        
        speed = timeToHitPlayer2;
        speed = (float) speed * 0.5f + 1.0f;
        
        shot.setSpeed(shot.getSpeed() * (float) speed);
      }
    } else {
      // initial state or selection -> normal direction with offset
      if (SeattleGame.state().isGameOver() || SeattleGame.state().isGameSelection()) {
        // With no player, during game over or selection, one shot in three replaces its spread
        // with a random angle within ±180 degrees.
        if (CoreApplication.rand.nextInt(3) == 0) {
          shootDirDistance = (float) ((0.5 - CoreApplication.rand.nextFloat()) * 360.0);
        }
      }
    }
    
    shot.setDirection(shootDirection + shootDirDistance);
    
    // ak nemame nahodou odrovane otacanie, nastavit priamo
    if (!shot.isRotating()) {
      // Only shots that do not rotate on their own get their image turned to match the flight
      // direction.
      shot.setRotation(shootDirection + shootDirDistance);
    }
    
    // Writes the muzzle position straight into the shot's own position object.
    updateFirePos(shot.getPosition(), shotType0);     /* spocitat poziciu vystrelu */
    
    shot.setMoving(true);
    shot.initRendering();
    
    return shot;
  }
  
  /*
  *****************************************************************************
  *****_Animation
  *****************************************************************************
   */
  
  float tiltFactor = 1.0f;
  
  /**
   * tiltFactor scales the maximum tilt used in setUboatRotation. decTiltFactor lowers it but never
   * below zero.
   */
  public void setTiltFactor(float tiltFactor) {
    this.tiltFactor = tiltFactor;
  }
  
  public void decTiltFactor(double tiltOffset) {
    tiltFactor -= tiltOffset;
    if (tiltFactor < 0) {
      tiltFactor = 0.0f;
    }
  }
  
  // set rotation and flip to adjust depending on angle
  private void setUboatRotation(float rotationDegree, float speedZoom, double lastTime) {
    // Note: make use of speed zoom here?
    boolean tgtFlipX = getFlipX();
    
    // hysteresis for flip, designer have to be careful to choose exact flipping angle
    if (rotationDegree - 0.5f > 90 && rotationDegree + 0.5f < 270 || rotationDegree + 0.5f < -90) {
      // Sets the flip when the heading is more than half a degree inside (90,270) or below -90.
      // The half-degree margins leave a dead band near ±90 and 270, where the current flip is
      // kept, so the image does not flicker.
      tgtFlipX = true;
    }
    
    if (rotationDegree + 0.5f < 90 && rotationDegree - 0.5f > -90 || rotationDegree - 0.5f > 270) {
      tgtFlipX = false;
    }
    
    boolean rotationWillChange = tgtFlipX != getFlipX();
    
    boolean isSchiff = type == Type.U_BOAT || type == Type.ZEPPELIN || type == Type.ZEPPELIN_GROSS;
    // The hull tilts up to 13 degrees for U_BOAT and zeppelins and up to 30 for other types, both
    // times tiltFactor. Example: a horizontalness of 0.5 on a U_BOAT gives a target of 6.5
    // degrees, negated when the hull is flipped.
    float maxTilt = (isSchiff ? 13 : 30) * tiltFactor;
    
    // 1 when degree is 90, 0 when degree is 0 or 180, -1 when degree is 270
    float horizontalness = (90 - abs(Calculate.normalizeAngle(rotationDegree - 90))) / 90;
    float tgtRotation;
    if (tgtFlipX) {
      tgtRotation = -horizontalness * maxTilt;
    } else {
      tgtRotation = horizontalness * maxTilt;
    }
    
    float curRotation = getRotation();
    
    float delta = Calculate.normalizeAngle(tgtRotation - curRotation);
    float absDelta = abs(delta);
    
    // Turns toward the target at 44 degrees per second, scaled down to 0.3 as the remaining gap
    // shrinks below 20 degrees, and clamped so it never overshoots. Example: a 10-degree gap over
    // 0.1 seconds turns 4.4 × 0.65, about 2.86 degrees.
    if (absDelta > 0.01) {
      
      double deltaRotation = 44;      // speed when derotating
      deltaRotation *= lastTime;
      
      // slow down before reaching target angle
      if (absDelta < 20) {
        deltaRotation *= 0.3f + 0.7f * absDelta / 20;
      }
      
      float newRotation = (float)((delta > 0) ? min(delta, deltaRotation) : max(delta, -deltaRotation));
      
      curRotation = Calculate.normalizeAngle(newRotation + curRotation);
    }
    
    // Note: flipping can present disturbing artifacts (depending on angle, speed, max rotation ...)
    // using test for rotation distance threshold might help
    if (rotationWillChange) {
      // The flip is applied after the rotation step, and the new rotation is stored last.
      if (tgtFlipX != getFlipX()) {
        setFlipX(tgtFlipX);
      }
    }
    
    tgtFlipX = getFlipX();
    setRotation(curRotation);
  }
  
  /**
   * Turns a movement heading in degrees into image rotation and flip. Fish and sharks flip and
   * tilt, flying insects and CORONA rotate freely with a 90-degree offset, U_BOAT and zeppelins
   * use setUboatRotation, and every other type keeps its rotation.
   */
  public void setCreatureRotation(float rotationDegree, float speedZoom, double lastTime) {
    /* rotation in degrees
     *  0  90    -90 180/-180  (x,y)
     * --- ---   --- -------  -----
     *  r r     r r   r r    
     *  r r    r  r    r r    1  2
     * rr rr  rr  rr    rr    4  3
     */

    float flipMax = 30.0f;     // max. angle to flip creature for some creatures
    if (type == Type.U_BOAT) {
      flipMax = 10.0f;
    }
    
    switch (type) {
      
      case FISH_BLUE_YELLOW:
      case FISH:
      case SHARK_BLUE:
      case SHARK_GRAY:
        
        boolean leftOrientation = getFlipX();
        float nowRotation = getRotation();
        
        boolean flipImage = false;
        
        // ak sa zmeni smer, tiez sa upravi aj rotation
        // sprav prepinanie, ak je nejaka zlozka vacsia/mensia ako 90 stupnov,
        // ale aby sa to nemenilo strasne rychlo, priprav este hysterezu
        if (leftOrientation == true && ((rotationDegree - 0.5f > 90 && rotationDegree + 0.5f < 270) || rotationDegree + 0.5f < -90)) {
          // flipImage is set when the current facing disagrees with the heading by more than the
          // half-degree hysteresis.
          flipImage = true;
        }
        
        if (leftOrientation == false && ((rotationDegree + 0.5f < 90 && rotationDegree - 0.5f > -90) || rotationDegree - 0.5f > 270)) {
          flipImage = true;
        }
        
        boolean horizontalDirection = false;
        boolean verticalDirection = false;
        // A heading counts as horizontal only within one degree of 0, ±180, or at 359 or more. The
        // vertical bands span 88 degrees on each side of 90 and 270, or of -270 and -90, so almost
        // every other heading counts as vertical. A heading outside every band, such as 400, is
        // only logged.
        final int directionDeviation = 1;   // +/- relative degree to 0, 90, 180, 270
        final int directionDeviationVert = 90 - directionDeviation;
        
        if (rotationDegree >= (180 - directionDeviation) && rotationDegree <= (180 + directionDeviation)
          || (rotationDegree >= (-180 - directionDeviation) && rotationDegree <= (-180 + directionDeviation))) {
          // horizontal rotation leftwards
          horizontalDirection = true;
        } else if ((rotationDegree >= (0 - directionDeviation) && rotationDegree <= (0 + directionDeviation))
            || rotationDegree >= (360 - directionDeviation)) {
          // horizontal rotation rightwards
          horizontalDirection = true;
        } else if ((rotationDegree > (90 - directionDeviationVert) && rotationDegree < (90 + directionDeviationVert))
            || (rotationDegree > (-270 - directionDeviationVert) && rotationDegree < (-270 + directionDeviationVert))) {
          // vertical rotation upwards
          verticalDirection = true;
        } else if ((rotationDegree > (270 - directionDeviationVert) && rotationDegree < (270 + directionDeviationVert))
            || (rotationDegree > (-90 - directionDeviationVert) && rotationDegree < (-90 + directionDeviationVert))) {
          // vertical rotation downwards
          verticalDirection = true;
        } else {
          // rotation out of the expected range
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "Creature.setCreatureRotation(%.0f) unknown direction", rotationDegree));
        }
        
        // A horizontal heading snaps the rotation to zero after applying any pending flip.
        if (horizontalDirection) {
          if (flipImage) {
            setFlipX(!leftOrientation);
          }
          nowRotation = 0.0f;
          setRotation(nowRotation);
        }
        
        if (verticalDirection) {
          // The target tilt is flipMax times verticalness, with its sign set by facing, and
          // mirrored through 180 when a flip is pending. The tilt turns at up to 360 degrees per
          // second scaled by speedZoom. Example: heading 90, facing right with no flip, 0.05
          // seconds: target -30, step 18, rotation moves from 0 to -18.
          float verticalness = (90 - abs(Calculate.normalizeAngle(rotationDegree - 90))) / 90;
          float tgtRotation;
          
          if (leftOrientation) {
            tgtRotation = verticalness * flipMax;      // vertical left is upside down
          } else {
            tgtRotation = -verticalness * flipMax;     // vertical right
          }
          
          if (flipImage) {
            tgtRotation = Calculate.normalizeAngle(180 - tgtRotation);
          }
          float curRotation = nowRotation;
          float delta = Calculate.normalizeAngle(tgtRotation - curRotation);
          double flipSpeed = 360.0;
          double absRotation = speedZoom * (flipSpeed * lastTime);
          
          double deltaRotation = (delta > 0) ? min(delta, absRotation) : max(delta, -absRotation);
          
          curRotation = Calculate.normalizeAngle(curRotation + (float)deltaRotation);
          float graphicRotation = Calculate.normalizeAngle(curRotation);
          
          // When the turning image passes 90 or 270, the flip toggles and 180 is added, so the
          // drawn image stays continuous.
          if (flipImage) {
            if (!leftOrientation && (graphicRotation > 90 && graphicRotation < 270 || graphicRotation < -90)) {
              leftOrientation = !leftOrientation;
              setFlipX(leftOrientation);
              curRotation = Calculate.normalizeAngle(curRotation + 180);
            } else if (leftOrientation && (graphicRotation < 90 && graphicRotation > -90 || graphicRotation > 270)) {
              leftOrientation = !leftOrientation;
              setFlipX(leftOrientation);
              curRotation = Calculate.normalizeAngle(curRotation + 180);
            }
          }
          
          setRotation(curRotation);
        }
        
        break;      // fish
      
      case MOUCHA:
      case KOMAR:
      case CORONA:
        setRotation(rotationDegree + 90);       // plus 90 deg because rotation corresponds to y axis NOT to x axis
        
        break;      // mucha
      
      case U_BOAT:
      case ZEPPELIN:
      case ZEPPELIN_GROSS:
        setUboatRotation(rotationDegree, speedZoom, lastTime);
        break;   // uboat
      
      default:
        break;
    }
  }
  
  /*
   ********************************************************************************
   *****_fishMove_
   ******************************************************************************** 
   */
  
  private float fishPulsingRotation = 0;
  
  /**
   * Recomputes the size each step. The shooting pulse is 1 + 0.2*(1/(t+0.5) - 1/5.5), so t=0.5
   * gives about 1.164 and t=5 falls back to exactly 1.
   */
  private void fishMove(double dt) {
    double pulsingSize = 1.0;
    
    // TODO use shooting era, maybe also rotation
    double WALKING_TIME = 5.0;
    // shooting era
    if (getTimeFromShooting() > 0.0 && getTimeFromShooting() < WALKING_TIME) {
      pulsingSize += (1.0 / (getTimeFromShooting() + WALKING_TIME/10) - 1.0 / 5.5) * 0.2;
    }
    
    // damage pulsation and rotation
    fishPulsingRotation = 0;
    
    // Damage is divided by 100 and capped at 1, eased through sin(π/2·v), then given a random
    // sign. Example: a value of 50 gives 0.707, so the tilt is up to ±21 degrees and the size
    // factor lies between 0.65 and 1.35.
    if (getDamageVisualizationValue() > 0) {
      double damageValue = getDamageVisualizationValue();
      
      damageValue /= 100;
      damageValue = min(damageValue, 1);
      
      double sinVal = sin(PI * damageValue / 2);
      
      sinVal *= (1.0f - CoreApplication.rand.nextFloat() * 2.0f);
      
      fishPulsingRotation = ((float) sinVal) * 30.0f;
      
      pulsingSize *= 1 + 0.5 * sinVal;
    }
    
    if (BaseGame.state().getState() == GameState.State.SELECTION) {    // uprava velkosti nie je v pause ani vo hre
      pulsingSize = 1.0;
    }
    
    // Sets a square size from the type's base size, overriding any size set with setGraphicSize.
    getSize().set((float)pulsingSize * type.getSize(), (float)pulsingSize * type.getSize());
  }
  
  @Override
  public void initRendering() {
    super.initRendering();
    
    // The fire-cross mark follows this creature's rendering lifecycle whenever one is present.
    if (creatureFireCross != null) {
      creatureFireCross.initRendering();
    }
  }
  
  @Override
  public void deinitRendering() {
    super.deinitRendering();
    
    if (creatureFireCross != null) {
      creatureFireCross.deinitRendering();
    }
  }
  
  @Override
  public void render() {
    super.render();
    
    if (creatureFireCross != null) {
      creatureFireCross.render();
    }
  }
  
  @Override
  public void gameStep(double dt) {
    super.gameStep(dt);
    
    // After 5 seconds the timer drops back to zero and stops, until the next fire() restarts it.
    if (timeFromShooting > 0.0) {
      timeFromShooting += dt;
      
      // TODO use shooting era
      if (timeFromShooting > 5.0) {
        timeFromShooting = 0.0;
      }
    }
    
    if (damageVisualizationValue > 0.0) {
      // Exponential decay: with a halflife of 1 and a dt of 0.5, the value is multiplied by about
      // 0.707, so 20 becomes about 14.1. It snaps to zero at 0.1 or below, which makes
      // getDamageVisualizationRotation return exactly 0.
      damageVisualizationValue *= pow(2, -dt / damageHalflife);
      
      if (damageVisualizationValue <= 0.1) {
        damageVisualizationValue = 0.0;
      }
    }
    
    if (getType() == Type.FISH || getType() == Type.FISH_BLUE_YELLOW) {
      fishMove(dt);
    }
    
    if (creatureFireCross != null) {
      // Keeps the fire-cross mark on the muzzle, computed as for a LASER_1 shot.
      updateFirePos(creatureFireCross.getPosition(), Shot.Type.LASER_1);
    }
  }
}
