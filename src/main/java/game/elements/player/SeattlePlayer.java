/*
 * Drives one player's controllable creature: it turns controller buttons into movement and two
 * fire channels, spawns shots on timers, plays looping and single weapon sounds, handles bonus
 * food, health and the death and respawn cycle. controllerChanged rewrites buttons relative to the
 * creature matrix direction into convertedButtons, and gameStep reads them each frame through
 * updateOnControllerChanged before it runs food checks, bonus timers, creature rotation and
 * shootingLogic. The Creature and the TargetGravityMover are attached by setCreature and follow
 * the player's position, so setCreature must run before gameStep, setGravityArea, reincarnate or
 * onRemove. reincarnate and die make the player sink. onRemove then either respawns the player or
 * releases its sound bank, chosen by afterReincarnate.
 */
package game.elements.player;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import app.BaseActivity;
import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.SeattleGame;
import game.SeattlePlayerInfo;
import game.SeattleSpriteFactory;
import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.DamageElement;
import game.elements.EffectBubble;
import game.elements.Element;
import game.elements.HealthInfo;
import game.elements.HealthOwner;
import game.elements.HexapodCreature;
import game.elements.ManipulatedObject;
import game.elements.SceneElement;
import game.elements.ShootingElement;
import game.elements.Shot;
import game.elements.VideoElement;
import game.geometry.Calculate;
import game.matrix.CreatureMatrix;
import game.movement.TargetGravityMover;

import java.util.EnumSet;
import java.util.Locale;

import media.MediaManager;
import media.MediaManagerSoundBank;

public class SeattlePlayer extends Player implements HealthOwner, ShootingElement {
    /**
     * Seconds between laser shots, turned into milliseconds in shootingLogic. The _FAST value is
     * an earlier deadline that setFire1 switches to when the button is pressed again.
     */
    private final float FIRE1_INTERVAL = 0.327f;
	private final float FIRE1_INTERVAL_FAST = 0.217f;
    private final float FIRE2_INTERVAL = 0.477f;
    private final float FIRE2_INTERVAL_FAST = 0.287f;

	/**
	 * Taken from the media manager in the constructor and handed back in onRemove on the path that
	 * does not respawn.
	 */
	final private MediaManagerSoundBank soundBank;
    private final HealthInfo healthInfo;

	/**
	 * Buttons after rotation by the matrix direction. controllerChanged writes the set and
	 * updateOnControllerChanged reads it, both inside synchronized(convertedButtons).
	 */
	private final EnumSet<Controller.Button> convertedButtons = EnumSet.noneOf(Controller.Button.class);

	/**
	 * Selects LASER_1..LASER_4 in shootingLogic. upgradeLaser raises it and downgradeLaser lowers
	 * it on respawn.
	 */
	private int bonusLaserLevel = 1;
    private int bonusLaserLevel_max = 4;

	/**
	 * Seconds left on the timed bonuses; bonusLogic counts them down. A positive bonusLaserFast
	 * shortens the laser interval, and a nonzero bonusLaserDouble switches the laser sounds to the
	 * BURST2 variants.
	 */
	private float bonusLaserFast = 0;					// Значение бонуса
    private float bonusLaserDouble = 0;					// Значение бонуса х2

    /**
     * Levels 1..3 select PLASMA_1..PLASMA_3. Levels up to 2 use the PLASMA_BURST1 sounds and level
     * 3 uses BURST2.
     */
    private int bonusPlasmaLevel = 1;
    private int bonusPlasmaLevel_max = 3;
    private float bonusPlasmaFast = 0;

    /**
     * Each pickup adds _value seconds, capped at _maxlimit. For example two laser pickups give
     * 13+13=26, and a third gives min(39,28)=28.
     */
    private final float bonusLaserFast_value = 13f;		// Время в течение которого он действует (в сек.)
    private final float bonusLaserFast_maxlimit = 28f;    	// Предельное суммарное время

    private final float bonusLaserDouble_value = 13f;		// Время в течение которого он действует (в сек.)
    private final float bonusLaserDouble_maxlimit = 28f;   // Предельное суммарное время

    private final float bonusPlasmaFast_value = 13f;
    private final float bonusPlasmaFast_maxlimit = 27f;

	private float _zoom = 1.0f;
    // общая форма увеличения игрока
    private PointF _standardSize = new PointF();
	// стандартный размер (без увеличения)
    
	private Creature _creature = null;
	/**
	 * Created once by the first setCreature at that creature's position, then reused for later
	 * creatures. CheckForFood returns early while it is null.
	 */
	private TargetGravityMover _targetGravityMover = null;
	
	private boolean _fire1 = false;
	private boolean _fire2 = false;

    /**
     * Wall-clock deadlines in milliseconds from System.currentTimeMillis. A value of 0 makes
     * shootingLogic schedule the next deadline; at the start, 0 also means the first step after a
     * press fires at once.
     */
    private long shootingTime1 = 0;
    private long shootingTime1Fast = 0;
    private long shootingTime2 = 0;
    private long shootingTime2Fast = 0;
    /**
     * When the looping burst sound was scheduled; the runnables use it to check that the button
     * has been held long enough.
     */
    private long _fire1SoundTime = 0;
    private long _fire2SoundTime = 0;

    /**
     * Milliseconds a fire button must stay held before the looping burst sound replaces the
     * single-shot sounds.
     */
    private int _fire1BurstDelay = 300;
    private int _fire2BurstDelay = 300;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the player, so
     * construction must happen on a thread that has one.
     */
    private final Handler fireSoundHandler = new Handler();

    private final Runnable fire1SoundRunnable = new Runnable() {
        @Override
        public void run() {
            // Plays only if the button is still held and at least delay-10 ms have passed, e.g.
            // scheduled at 1000 with a delay of 300 it plays after 1290. If the button is released
            // and pressed again, _fire1SoundTime is reset, so a stale runnable from the earlier
            // press finds too little time elapsed and does nothing.
            if ( _fire1 && (_fire1SoundTime+_fire1BurstDelay-10)<System.currentTimeMillis() ) {
                MediaManager.Media soundBurst;
                if ( bonusLaserDouble == 0 )
                    soundBurst = MediaManager.Media.FX_LASER_BURST1;
                else
                    soundBurst = MediaManager.Media.FX_LASER_BURST2;
                soundBank.play(soundBurst);
            }
        }
    };

    private final Runnable fire2SoundRunnable = new Runnable() {
        @Override
        public void run() {
            // Same check as the laser runnable; the sound is chosen by the current plasma level,
            // not the level at press time.
            if ( _fire2 && (_fire2SoundTime+_fire2BurstDelay-10)<System.currentTimeMillis() ) {
                MediaManager.Media soundBurst;
                if ( bonusPlasmaLevel<=2 )
                    soundBurst = MediaManager.Media.FX_PLASMA_BURST1;
                else
                    soundBurst = MediaManager.Media.FX_PLASMA_BURST2;
                soundBank.play(soundBurst);
            }
        }
    };

    /**
     * Arrow marker made by installSipka and moved by updateSipka during render. sipkaLeftRight
     * picks which side of the player it sits on.
     */
    private SceneElement sipka = null;
    boolean sipkaLeftRight = false;
    /**
     * Set by reincarnate and read by onRemove to choose between respawning and tearing down.
     * sinking is set by drown and cleared by collideWall or onRemove; while it is set, gameStep
     * skips controller input.
     */
    private boolean afterReincarnate = false;
    boolean sinking = false;

	public  SeattlePlayer(PlayerInfo pinfo,RemoteDevice rd) {
		super(pinfo,rd);
		// A null RemoteDevice marks a local player; otherwise the player gets the remote name.
		if ( rd==null )setName("seattle-player");
		else setName("remote-player");
		soundBank = BaseGame.mediaManager().getSoundBank();
		healthInfo = new HealthInfo(this, pinfo);
		healthInfo.setHealth(100.0f);
	}

    @Override
	public void onRemove() {
        CoreApplication.logMsg(String.format(Locale.ENGLISH,
                "SeattlePlayer[%s].onRemove() afterReincarnate=%s, lives=%d",
                getName(), afterReincarnate?"true":"false",
                getPlayerInfo().getLives()), true);
        // The base removal runs first, then this player either comes back into the scene or
        // releases its resources.
        super.onRemove();
        if ( afterReincarnate ) {
            sinking = false;
            afterReincarnate = false;
            // Respawn path: full health, weapon levels stepped down, and the areas that drown()
            // cleared are attached again.
            healthInfo.setHealth(100.0f);
            downgradeLaser();
            downgradePlasma();
            if ( _creature.getType()==Creature.Type.MOUCHA || _creature.getType()==Creature.Type.KOMAR) {
            }
            // The gravity and bounding areas are restored only when a matrix with a gravity area
            // exists; otherwise the nulls set by drown() remain.
            CreatureMatrix m = SeattleGame.game().getCreatureMatrix();
            if(m != null && m.getGravityArea() != null) {
                _targetGravityMover.setGravityArea(m.getGravityArea());
                setBoundingArea(BaseGame.game().getGameArea());
                // Clamps the current position back into the game area, using the creature's margin
                // size.
                adaptToArea(getPosition(), BaseGame.game().getGameArea(), getMarginSize());
            }
            setSpeed(233);
            setMoving(false);

            getPlayerInfo().setPlaying(true);

            // Both the player and its creature start entering again before the player is re-added
            // to the scene, and a fresh arrow marks where it reappears.
            elementEnter(1.0);
            _creature.elementEnter(1.0);
            BaseGame.scene().addElement(this);

            installSipka();
        } else {
            // Teardown path: firing stops first so no burst sound stays queued, then the sound
            // bank is returned and rendering is detached.
            stopActions();
            BaseGame.mediaManager().returnSoundBank(soundBank);
            BaseGame.game().removeRenderingElement(this);
        }
	}

    public void setZoom(float zoom) {
        _zoom = zoom;
        // The displayed size is always the standard size times the zoom, e.g. 80x40 at zoom 1.5
        // becomes 120x60.
        getSize().set(_standardSize.x * _zoom, _standardSize.y * _zoom);
    }

    public void setStandardSize(float width,float height) {
        _standardSize.x = width;
        _standardSize.y = height;
        // Keeps the current zoom, so a new base size is scaled at once.
        getSize().set(_zoom * _standardSize.x, _zoom * _standardSize.y);
    }

	public Creature getCreature() {
		return _creature;
	}

    public void setGravityArea(RectF gravityArea) {
        // Requires a prior setCreature, because the mover is created there.
        _targetGravityMover.setGravityArea(gravityArea);
    }

    public void setCreature(Creature creature) {
		_creature = creature;
        // The mover is created only for the first creature; later calls only call setup on it
        // again with the new creature's size and the player's speed.
        if(_targetGravityMover == null) {
            _targetGravityMover = new TargetGravityMover(_creature.getPosition());
        }
        _targetGravityMover.setup(_creature.getSize(),getSpeed());
        // The creature steers toward the player's position through the shared mover, and
        // setPosition keeps both targets up to date.
        _creature.setTargetPosition(getPosition());
		_creature.setTargetMover(_targetGravityMover);
		_creature.initRendering();
		_creature.updateMargin();
		_creature.setSpeed(getSpeed());
		// The player takes the creature's size as its own and as its standard size, then the
		// current zoom is applied.
		setSize(_creature.getSize());
        setStandardSize(_creature.getSize().x,_creature.getSize().y);
	}

	@Override
	public SeattlePlayerInfo getPlayerInfo() {
		// Requires the PlayerInfo given to the constructor to be a SeattlePlayerInfo, or the cast
		// throws ClassCastException.
		return (SeattlePlayerInfo)super.getPlayerInfo();
	}

	@Override
	public void controllerChanged() {
		// контроллер можно принимать не всегда
        Controller controller = getPlayerInfo().getController();
        // A null controller is logged and ignored. In the next three guards the changed flag is
        // left set, so the change is not consumed while the game is inactive or the player is dead
        // or not playing.
        if ( controller==null ) {
            String msg = String.format("SeattlePlayer[%s].controllerChanged() controller == null", getName());
            CoreApplication.logMsg(msg);
            return;
        }
        if ( !SeattleGame.state().isGameActive() )return;
        if ( !playerAlive )return;
        if ( !getPlayerInfo().isPlaying() )return;

		controller.setChanged(false);
		// сбрасываем флаг если он установлен.

        CreatureMatrix m = SeattleGame.game().getCreatureMatrix();
        Controller.Button matrixDirection = Controller.Button.DOWN;
        if ( m!=null )
            matrixDirection = m.getMatrixDirection();

		// преобразуем команды
        synchronized (convertedButtons) {
            convertedButtons.clear();
            for(Controller.Button b : controller.getButtons()) {
                // Non-arrow buttons such as FUNC1 and FUNC2 pass through unchanged.
                if ( !b.isArrow() ) {
                    convertedButtons.add(b);
                } else {
                    // Rotates the pressed arrow into matrix space and keeps each non-center arrow
                    // within 10 degrees of the result. For example, an arrow at 0° with a matrix
                    // direction at 0° gives -90°, so the arrow whose angle normalizes to about
                    // -90° is added.
                    float angle = (b.getAngle() - matrixDirection.getAngle()) - 90;
                    for(Controller.Button t : Controller.Button.values()) {
                        if (     t.isArrow() && !t.isCenter() &&
                                Calculate.isEqual(Calculate.normalizeAngle(angle - t.getAngle()), 0, 10) ) {
                            convertedButtons.add(t);
                        }
                    }
                }
            }
        }

	}

	/**
	 * Runs every gameStep while the player is not sinking, so held buttons keep acting even
	 * without a new controller event.
	 */
	private void updateOnControllerChanged() {
        synchronized (convertedButtons) {
            CreatureMatrix m = SeattleGame.game().getCreatureMatrix();
            Controller.Button matrixDirection = Controller.Button.DOWN;
            if ( m!=null )
                matrixDirection = m.getMatrixDirection();

            // Without a creature matrix both fire channels are released.
            if ( m != null ) {
                setFire1(convertedButtons.contains(Controller.Button.FUNC1));
                setFire2(convertedButtons.contains(Controller.Button.FUNC2));
            } else {
                setFire1(false);
                setFire2(false);
            }

            // обрабатываем команды направлений
            double dirx = 0.0, diry = 0.0;
            if (!convertedButtons.isEmpty()) {
                boolean isGravity = false;
                // Outside the matrix gravity area, vertical input is weakened to 0.51. For example
                // RIGHT+UP gives atan2(0.51,1) ≈ 27° instead of 45°.
                if (m != null && m.getGravityArea() != null && !m.getGravityArea().contains(getPosition().x, getPosition().y)) {
                    isGravity = true;
                }
                if (convertedButtons.contains(Controller.Button.LEFT)) {
                    dirx -= 1.0;
                }
                if (convertedButtons.contains(Controller.Button.RIGHT)) {
                    dirx += 1;
                }
                if (convertedButtons.contains(Controller.Button.UP)) {
                    double add = 1.0;
                    if (isGravity) {
                        add *= 0.51;
                    }
                    diry += add;
                }
                if (convertedButtons.contains(Controller.Button.DOWN)) {
                    double add = 1.0;
                    if (isGravity) {
                        add *= 0.51;
                    }
                    diry -= add;
                }
            }
            // Opposite buttons cancel out, e.g. LEFT+RIGHT gives 0 and the player stops.
            if (dirx == 0.0 && diry == 0.0) {
                setMoving(false);
            } else {
                // The input angle in degrees is rotated by the matrix direction plus 90. The
                // controller direction gets it as is and the movement direction gets its negation.
                float angle = (float) (Math.atan2(diry, dirx) * 180.0 / Math.PI);

                angle = Calculate.normalizeAngle(angle + matrixDirection.getAngle());
                angle += 90;

                setControllerDirection(angle);
                setDirection(-angle);

                setMoving(true);
            }
        }
	}

	@Override
	public void setMoving(boolean moving) {
		// Ignored once the player is dead, and a repeated value returns early so the base class is
		// not called again every frame.
		if ( !playerAlive )return;
		if ( isMoving()==moving )return;
		super.setMoving(moving);
	}

	public boolean getFire1() {
		return _fire1;
	}

	private void setFire1(boolean fire1) {
		// Acts only on a change of state, so the per-frame calls from updateOnControllerChanged do
		// nothing while the button stays the same.
		if ( _fire1 == fire1 )return;

        _fire1 = fire1;
        // Moves the next-shot deadline to the earlier "fast" one from the last shot, so a quick
        // re-press can fire sooner than the normal interval.
        shootingTime1 = shootingTime1Fast;
        MediaManager.Media sndBurst;
        if ( bonusLaserDouble == 0 )
            sndBurst = MediaManager.Media.FX_LASER_BURST1;
        else
            sndBurst = MediaManager.Media.FX_LASER_BURST2;

        // On press, the looping burst is scheduled unless it is already playing. On release both
        // variants are paused, because bonusLaserDouble may have changed since the press.
        if ( fire1 ) {
            if ( !soundBank.isPlaying(sndBurst) ) {
                _fire1SoundTime = System.currentTimeMillis();
                fireSoundHandler.postDelayed(fire1SoundRunnable, _fire1BurstDelay);
            }
        } else {
            soundBank.pause(MediaManager.Media.FX_LASER_BURST1);
            soundBank.pause(MediaManager.Media.FX_LASER_BURST2);
        }
	}

	public boolean getFire2() {
		return _fire2;
	}

	private void setFire2(boolean fire2) {
		if ( _fire2==fire2 )return;
        _fire2 = fire2;
        // Same scheme as setFire1, with the sound chosen by the plasma level.
        shootingTime2 = shootingTime2Fast;

        MediaManager.Media sndBurst;
        if ( bonusPlasmaLevel<=2 )
            sndBurst = MediaManager.Media.FX_PLASMA_BURST1;
        else
            sndBurst = MediaManager.Media.FX_PLASMA_BURST2;

        if ( fire2 ) {
            if ( !soundBank.isPlaying(sndBurst) ) {
                _fire2SoundTime = System.currentTimeMillis();
                fireSoundHandler.postDelayed(fire2SoundRunnable, _fire2BurstDelay);
            }
        } else {
            soundBank.pause(MediaManager.Media.FX_PLASMA_BURST1);
            soundBank.pause(MediaManager.Media.FX_PLASMA_BURST2);
        }
	}
    
    @Override
    public Shot fire(float direction, Shot.Type type) {
		Shot shot = SeattleSpriteFactory.createShot(type);
		// создание объекта
		shot.setParent(this);
		shot.setDirection(direction);
		float px;
		float py;
		// The shot starts 1/30 of the player's size away from its center along the firing
		// direction, e.g. direction 0 with width 90 gives px = x + 3.
		double v = direction * Math.PI / 180.0;

        px = getPosition().x + (float)Math.cos(v) * getSize().x / 30;
        py = getPosition().y + (float)Math.sin(v) * getSize().y / 30;

		shot.getPosition().set(px, py);
        // Shot types without a case keep the speed given by the sprite factory.
        switch(type) {
            case LASER_1:
                shot.setSpeed(287);
                break;
            case LASER_2:
                shot.setSpeed(377);
                break;
            case LASER_3:
                shot.setSpeed(388);
                break;
            case LASER_4:
                shot.setSpeed(411);
                break;
            case PLASMA_1:
                shot.setSpeed(177);
                break;
            case PLASMA_2:
                shot.setSpeed(201);
                break;
            case PLASMA_3:
                shot.setSpeed(277);
                break;
            default:
                break;
        }
        // The damage scale is looked up by player count and then divided by that count. For
        // example, 2 players at GAME_LEVEL 1 give 1.7/2*0.77 ≈ 0.65, and 5 or more players use
        // 2.7/count.
        int pcount = BaseGame.state().getPlayerList().size();
        float pcdiff = 2.7f;
        switch (pcount) {
            case 1: pcdiff = 1.0f; break;
            case 2: pcdiff = 1.7f; break;
            case 3: pcdiff = 2.1f; break;
            case 4: pcdiff = 2.5f; break;
        }
        pcdiff /= pcount;
        switch (BaseGame.GAME_LEVEL) {
            case 1: pcdiff *= 0.77f; break;
            case 2: pcdiff *= 0.5f; break;
            default: break;
        }
        // урон зависит также от количества игроков
        shot.setDamage(shot.getDamage() * pcdiff);
        // The creature moves the shot position to its muzzle for this weapon type. The shot is
        // returned without being added to the game; addShot does that.
        _creature.updateFirePos(shot.getPosition(),type);
		shot.setMoving(true);
		shot.initRendering();
		return shot;
	}
    
    
    
    private float getFireAngle() {
        CreatureMatrix m = SeattleGame.game().getCreatureMatrix();
        if ( m==null )return 0;
        // Fires opposite the matrix direction's angle, or at 0 when there is no matrix.
        return 180 - m.getMatrixDirection().getAngle();
    }

    // Добавляет выстрел; при необходимости сначала разворачивает существо в сторону стрельбы.
	private void addShot(Shot.Type type) {
        // fireDirection is set only when the matrix faces LEFT or RIGHT, and a U_BOAT facing the
        // other way is flipped before the shot.
        if ( _creature!=null ) {
            // в некоторых случаях важно проверить левая или правая кнопка нажата,
            // если противоположная тому как развернут пулемет - разворачиваем.
            CreatureMatrix m = SeattleGame.game().getCreatureMatrix();
            Controller.Button matDirection = null;
            if ( m!=null )matDirection = m.getMatrixDirection();

            Controller.Button fireDirection = null;
            if ( matDirection == Controller.Button.LEFT ) fireDirection = Controller.Button.RIGHT;
            else if(matDirection == Controller.Button.RIGHT) fireDirection = Controller.Button.LEFT;

            if ( _creature.getType()==Creature.Type.U_BOAT &&
                  ((_creature.getFlipX() && fireDirection == Controller.Button.RIGHT) ||
                   (!_creature.getFlipX() && fireDirection == Controller.Button.LEFT))) {
                String msg = String.format("SeattlePlayer.addShot(): need flip on fire; creature=%s", _creature.getName());
                CoreApplication.logMsg(msg);
                _creature.setFlipX(!_creature.getFlipX());
            }

            // A Hexapod that is standing still and faces more than 30° away from the firing side
            // is turned to -(matrix angle + 180) before it fires.
            if ( _creature instanceof HexapodCreature &&
                    !_creature.getTargetMover().isPositionMoving(1) &&
                    matDirection!=null &&
                    Math.abs(Calculate.normalizeAngle(_creature.getTargetMover().getLastDirection()+180 - matDirection.getAngle()))>30) {
                HexapodCreature hpc = (HexapodCreature) _creature;
                float ad = Calculate.normalizeAngle(matDirection.getAngle()+180);
                ad = -ad;
                hpc.getHexapodMover().updateManipulatedPosition(null, ad);
                String msg = String.format("SeattlePlayer.addShot(): need rotate Hexapod on fire when not moving; creature=%s", _creature.getName());
                CoreApplication.logMsg(msg);

            }
        }
		Shot shot = fire(getFireAngle(),type);

		SeattleGame.game().addShot(shot);
	}

	/**
	 * Each channel fires once its deadline has passed, then zeroes the deadline so the block below
	 * sets the next one. Timing uses wall-clock milliseconds; dt is not part of it.
	 */
	private void shootingLogic(double dt) {
		if(_fire1) {

			if (System.currentTimeMillis() > shootingTime1) {
				shootingTime1 = 0;


                MediaManager.Media sndSingle,sndBurst;
                if ( bonusLaserDouble == 0 ) {
                    sndSingle = MediaManager.Media.FX_LASER_BURST1S;
                } else {
                    sndSingle = MediaManager.Media.FX_LASER_BURST2S;
                }
                if ( bonusLaserDouble == 0 ) {
                    sndBurst = MediaManager.Media.FX_LASER_BURST1;
                } else {
                    sndBurst = MediaManager.Media.FX_LASER_BURST2;
                }

                // A single-shot sound plays only when neither it nor the looping burst is already
                // playing, so the sounds do not stack during held fire.
                if ( !soundBank.isPlaying(sndSingle) && !soundBank.isPlaying(sndBurst) )
                    soundBank.play(sndSingle);

                Shot.Type laserType;
                switch (bonusLaserLevel) {
                    case 2:
                        laserType = Shot.Type.LASER_2;
                        break;
                    case 3:
                        laserType = Shot.Type.LASER_3;
                        break;
                    case 4:
                        laserType = Shot.Type.LASER_4;
                        break;
                    default:
                        laserType = Shot.Type.LASER_1;
                        break;
                }
				addShot(laserType);

			}
			if(shootingTime1 == 0) {
                // Laser fast bonus: 0.666*327 ms gives a 217 ms interval after the int cast.
                float shootingCoefficient1 = 1;
				if (bonusLaserFast>0) {
					shootingCoefficient1 *= 0.666f;
                }
				shootingTime1 = System.currentTimeMillis() + (int)(shootingCoefficient1*1000*FIRE1_INTERVAL);
                shootingTime1Fast = System.currentTimeMillis() + (int)(shootingCoefficient1*1000*FIRE1_INTERVAL_FAST);
			}
		}

		if(_fire2) {

			if (System.currentTimeMillis() > shootingTime2) {
				shootingTime2 = 0;

                Shot.Type plasmaType;
                switch (bonusPlasmaLevel) {
                    case 2:
                        plasmaType = Shot.Type.PLASMA_2;
                        break;
                    case 3:
                        plasmaType = Shot.Type.PLASMA_3;
                        break;
                    default:
                        plasmaType = Shot.Type.PLASMA_1;
                        break;
                }
				addShot(plasmaType);

                MediaManager.Media sndSingle,sndBurst;
                if ( bonusPlasmaLevel<=2 ) {
                    sndSingle = MediaManager.Media.FX_PLASMA_BURST1S;
                } else {
                    sndSingle = MediaManager.Media.FX_PLASMA_BURST2S;
                }
                if ( bonusPlasmaLevel<=2 ) {
                    sndBurst = MediaManager.Media.FX_PLASMA_BURST1;
                } else {
                    sndBurst = MediaManager.Media.FX_PLASMA_BURST2;
                }

                if ( !soundBank.isPlaying(sndSingle) && !soundBank.isPlaying(sndBurst) )
                    soundBank.play(sndSingle);
			}
            if(shootingTime2 == 0) {
                // Plasma fast bonus: 0.333*477 ms gives 158 ms, and the fast re-press deadline
                // becomes 95 ms.
                float shootingCoefficient2 = 1;
                if (bonusPlasmaFast>0) {
                    shootingCoefficient2 *= 0.333f;
                }
                shootingTime2 = System.currentTimeMillis() + (int)(shootingCoefficient2*1000*FIRE2_INTERVAL);
                shootingTime2Fast = System.currentTimeMillis() + (int)(1000*shootingCoefficient2*FIRE2_INTERVAL_FAST);
            }
		}
	}

	@Override
	public void setSize(PointF size) {
		super.setSize(size);
	}
	
	@Override
	public void setSpeed(float speed) {
		// The creature's speed is kept equal to the player's whenever a creature is attached.
		super.setSpeed(speed);
		if(_creature != null) {
			_creature.setSpeed(speed);
		}
	}

	@Override
	public void stopActions() {
		// Releasing both channels also pauses their burst sounds.
		setFire1(false);
		setFire2(false);
	}

    private void explode(MediaManager.Media videoResId) {
        // Picks one of four explosion sound sets at random; case 0 plays two sounds together.
        switch(CoreApplication.rand.nextInt(4)) {
            case 0:
                soundBank.play(MediaManager.Media.FX_EXPLODE_1);
                soundBank.play(MediaManager.Media.FX_EXPLODE_2);
                break;
            case 1:
                soundBank.play(MediaManager.Media.FX_EXPLODE_3);
                break;
            case 2:
                soundBank.play(MediaManager.Media.FX_EXPLODE_4);
                break;
            case 3:
                soundBank.play(MediaManager.Media.FX_EXPLODE_5);
                break;
            default:
                break;
        }

        final VideoElement e = soundBank.videoPlay(videoResId);

        // The video is shown only if the sound bank returned an element and a creature exists. It
        // is placed at the creature, kept inside the game area, drawn at half scale, and removed
        // from the scene and the background list when playback ends.
        if ( e!=null && _creature != null) {
            e.setzOrder(6);
            e.getSize().set(e.getMediaPlayer().getVideoWidth(),e.getMediaPlayer().getVideoHeight());
            e.getGlElement().setScaleVector(0.5f,0.5f);
            e.elementEnter(0.1);
            e.getPosition().set(_creature.getPosition());
            adaptToArea(e.getPosition(), BaseGame.game().getGameArea());
            BaseGame.scene().backgroundElements.add(e);
            e.setOnCompletionListener( mp -> {
                BaseGame.scene().removeElement(e);
                BaseGame.scene().backgroundElements.remove(e);
            });
        }
    }

    public void installSipka()
    {
        // Players left of x=500 get the arrow on their right side; others get it on the left.
        sipkaLeftRight = getPosition().x < 500;
        sipka = SeattleSpriteFactory.createPlayerArrow(sipkaLeftRight);
        sipka.setColor(getPlayerInfo().getPlayerColorValue());
        // The arrow is created and given elementLeave(5) at once, tinted in the player's color.
        sipka.elementLeave(5);
        BaseGame.scene().addElement(sipka);
    }

    private void updateSipka() {
        // Example: player at x=400 (right side) with an arrow 40 wide puts the arrow at 428,
        // raised by half the arrow's height.
        sipka.getPosition().x = getPosition().x;
        if ( sipkaLeftRight )
            sipka.getPosition().x += sipka.getSize().x * 0.7;
        else
            sipka.getPosition().x -= sipka.getSize().x * 0.7;

        sipka.getPosition().y = getPosition().y-sipka.getSize().y*0.5f;
    }

    @Override
    public void reincarnate() {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "Player[%s].reincarnate() score=%d, lives=%d",
                getName(), getPlayerInfo().getScore(), getPlayerInfo().getLives()), true);

        // Death sound, explosion, firing stopped, sinking started, then both elements begin
        // leaving. afterReincarnate makes the later onRemove respawn instead of tearing down.
        soundBank.play(MediaManager.Media.FX_DEATH);
        explode(MediaManager.Media.VID_EXPLODE1);
        stopActions();
        drown();

        getPlayerInfo().setPlaying(false);
        afterReincarnate = true;
        elementLeave(3);
        _creature.elementLeave(3);
    }

    private void drown() {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "Player[%s].drown() score=%d, lives=%d",
                getName(), getPlayerInfo().getScore(), getPlayerInfo().getLives()), true);
        sinking = true;
        // Sinks slowly at speed 51 in direction 90 with no bounding or gravity area. setMoving
        // takes effect only while playerAlive is true, and die() calls this before super.die().
        setSpeed(51);
        setDirection(90);
        setMoving(true);
        setBoundingArea(null);
        _targetGravityMover.setGravityArea(null);
    }

	@Override
	public void damage(DamageElement de) {
        // Damage counts only while playing, so a sinking or respawning player takes none.
        if ( getPlayerInfo().isPlaying() )healthInfo.damage(de);
	}
    
    @Override
    public void healthDamaged(DamageElement e) {
        Shot shot = (e instanceof Shot) ? (Shot)e : null;
        // Damage from anything other than a Shot is only logged and does not change creature
        // visualization or sound.
        if(shot == null) {
            String msg = String.format("SeattlePlayer.healthDamaged() by %s",
                    (e instanceof Element) ? ((Element)e).getName() : "nonElement");
            CoreApplication.logMsg(msg);
            return;
        }

        _creature.setDamageVisualizationValue(_creature.getDamageVisualizationValue() + shot.getDamage());
        
        PointF pos = getPosition();
        PointF shpos = shot.getPosition();
        Calculate.distance(pos.x-shpos.x, pos.y-shpos.y);
        MediaManager.Media hitSound;
        // Hit sound odds out of 5: two for HIT3, one for HIT5, two for HIT2. The sound is skipped
        // if it is still playing.
        switch(CoreApplication.rand.nextInt(5)) {
            case 0:
            case 1:
                hitSound = MediaManager.Media.FX_SEATTLE_HIT3;
                break;
            case 2:
                hitSound = MediaManager.Media.FX_SEATTLE_HIT5;
                break;
            default:
                hitSound = MediaManager.Media.FX_SEATTLE_HIT2;
                break;
        }
        if ( !SeattleGame.mediaManager().isPlaying(hitSound) )
            SeattleGame.mediaManager().play(hitSound);
        // Loses a life only once healthInfo reports death after this hit.
        if(healthInfo.isDead())lostLife();
    }

    @Override
    public void collideWall() {
        // Touching a wall ends sinking before the base class handles the collision.
        if ( sinking ) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "SeattlePlayer[%s].collideWall() _sinking_ score=%d, lives=%d",
                    getName(),
                    getPlayerInfo().getScore(), getPlayerInfo().getLives()), true);

            sinking = false;
        }
        super.collideWall();
    }

    public float getHealthCoefficient() {
        // 0 at full health and 8 at zero health, e.g. health 75 gives (1-0.75)*8 = 2.
        float hc = 1.0f - healthInfo.getHealth()/100.0f;
        return hc*8.0f;
    }

	public void kill(Shot shot,Creature victim) {
		// Only a positive victim score is shown and added, truncated to int. The score is sent in
		// every case.
		if ( victim.getScore()>0 ) {
            int score = (int) victim.getScore();
            String scoreText = String.format(Locale.ENGLISH, "%d", score);
            EffectBubble bubble = new EffectBubble(victim.getPosition(), Color.WHITE);
            bubble.setText(scoreText);
            bubble.setColor(getPlayerInfo().getBubbleColor());
            BaseGame.scene().addElement(bubble);
            getPlayerInfo().addScore(score);
        }

		// send scores
        sendScore();
	}

	@Override
	public void die() {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattlePlayer[%s].die() lives=%d",
                getName(), getPlayerInfo().getLives()), true);
		// Playing is cleared before drown() and super.die(), so damage() ignores further hits
		// during the death sequence.
		getPlayerInfo().setPlaying(false);
        drown();
		super.die();
		soundBank.play(MediaManager.Media.FX_EXPLODE_1);
        explode(MediaManager.Media.VID_EXPLODE1);
        elementLeave(5);
        _creature.elementLeave(5);
	}

    private void updateColor() {
        final int playerColor = getPlayerInfo().getPlayerColor();

        final float healthCoefficient = getHealthCoefficient();
        int cColor = 1;
        // Helper tints for indexes 1 and 2 get darker as health drops through
        // getHealthCoefficient.
        int cfColor = SeattleGame.helper().getPacmanColor(playerColor,cColor,healthCoefficient);
        cColor = 2;
        int csColor = SeattleGame.helper().getPacmanColor(playerColor,cColor,healthCoefficient);
        int ctColor = 0;
        // Third color: MOUCHA mixes the other two (e.g. cf red 200 and cs blue 100 give red 150,
        // blue 50), KOMAR uses a fixed ARGB value, and any other type gets 0.
        if ( _creature.getType() == Creature.Type.MOUCHA ) {
            // индивидуальный альтернативный цвет определяется на ходу
            ctColor = Color.argb(
                    Color.alpha(csColor),
                    (Color.red(cfColor) + Color.blue(csColor)) / 2,
                    Color.green(csColor),
                    Color.blue(csColor) / 2);
        } else if ( _creature.getType() == Creature.Type.KOMAR ) {
            ctColor = 0x70c08000;
        }

        _creature.setColorTriple(cfColor, csColor, ctColor);
    }

    @Override
    public void deinitRendering() {
        super.deinitRendering();
        if ( _creature != null )_creature.deinitRendering();
        // Dropping rendering also releases both fire channels and their sounds.
        stopActions();
    }

    @Override
    public void initRendering() {
        super.initRendering();
        if ( _creature != null )_creature.initRendering();
    }
	
	@Override
	public void render() {
        try {
            // Colors are recomputed each frame from current health. Any exception is logged and
            // not rethrown, so a bad frame does not abort rendering.
            if (!visible) return;
            if (_creature != null) {
                updateColor();
                _creature.render();
                if ( sipka!=null ) {
                    updateSipka();
                }
            }
        } catch(Exception e) {
            String msg = String.format(Locale.ENGLISH,"SeattlePlayer.render() %s gl.name=%s err=%s",
                getName(),_creature.getGlName(),e.getMessage());
            CoreApplication.logMsg(msg);
        }
	}

    @Override
	public void gameStepFadeOut(double dt) {
		super.gameStepFadeOut(dt);
		// Keeps moving during fade-out, e.g. a sinking player keeps drifting down.
		if (isMoving()) {
            move(dt);
		}
	}

	@Override
	public void move(double dt) {
		super.move(dt);
	}

    @Override
    public void setPosition(PointF pos) {
        // The creature and its mover are re-targeted, or the creature would keep heading to the
        // old position.
        super.setPosition(pos);
        if(_creature != null){
            _creature.setTargetPosition(getPosition());
            if(_creature.getTargetMover() != null) {
                _creature.getTargetMover().setTarget(getPosition());
            }
        }
    }

    public PointF getMarginSize() {
        // Falls back to the player's own size when no creature is attached.
        if ( _creature!=null )
            return _creature.getMarginSize();
        return getSize();
    }

    public void eat(BonusFood food) {
        // Removes the food from the game and scene only if it is still listed, so a repeated call
        // does not remove it twice.
        if ( SeattleGame.game().foodElements.contains(food) ) {
            SeattleGame.game().foodElements.remove(food);
            BaseGame.scene().backgroundElements.remove(food);
            BaseGame.scene().removeElement(food);
        }
        MediaManager.Media sound = null;
        switch (food.getType()) {
            case BONUS_MEDIKIT:
                sound = MediaManager.Media.FX_MEDIKIT;
                break;
            case BONUS1:
                sound = MediaManager.Media.FX_BONUS1;
                break;
            case BONUS2:
                sound = MediaManager.Media.FX_BONUS2;
                break;
            case BONUS3:
                sound = MediaManager.Media.FX_BONUS3;
                break;
            case BONUS4:
                sound = MediaManager.Media.FX_BONUS4;
                break;
            case BONUS5:
                sound = MediaManager.Media.FX_BONUS5;
                break;
            default:
                break;
        }

        if ( sound!=null )
            BaseGame.mediaManager().play(sound);

        switch (food.getType()) {
            case BONUS_MEDIKIT: {
                // Medikit adds 20 health, capped at 100, e.g. 90 becomes 100.
                healthInfo.setHealth(Math.min(100.0f, healthInfo.getHealth() + 20f));
                break;
            }
            case BONUS1: {
                bonusLaserFast = Math.min(bonusLaserFast + bonusLaserFast_value,bonusLaserFast_maxlimit );
                addBonusBubble("LsrFst");
                break;
            }
            case BONUS2: {
                bonusPlasmaFast = Math.min(bonusPlasmaFast + bonusPlasmaFast_value,bonusPlasmaFast_maxlimit );
                addBonusBubble("PlsmFst");
                break;
            }
            case BONUS3: {
                // Double laser changes only the laser sounds here and shows no bubble.
                bonusLaserDouble = Math.min(bonusLaserDouble + bonusLaserDouble_value,bonusLaserDouble_maxlimit );
                break;
            }
            case BONUS4: {
                upgradeLaser();
                break;
            }
            case BONUS5: {
                upgradePlasma();
                break;
            }
            default:
                break;
        }

        // The score is only displayed here; CheckForFood adds it to the player's score.
        int score = food.getFoodScore(1.0f);
        if (score > 0) {
            String foodScoreText = String.format("%d", score);
            EffectBubble bubble = new EffectBubble(food.getPosition(), Color.WHITE);
            bubble.setText(foodScoreText);
            bubble.setColor(getPlayerInfo().getBubbleColor());
            BaseGame.scene().addElement(bubble);
        }

        food.eaten(this);
    }

    private void addBonusBubble(String t) {
        // Bonus text is drawn at size 28, 28 units above the creature.
        EffectBubble bubble = new EffectBubble(_creature.getPosition(), Color.WHITE);
        bubble.setDrawTextSize(28);
        bubble.setText(t);
        bubble.setColor(getPlayerInfo().getBubbleColor());
        bubble.getPosition().set(bubble.getPosition().x,bubble.getPosition().y-28);
        BaseGame.scene().addElement(bubble);
    }

    private void upgradeLaser() {
        // Capped at the maximum level; the bubble appears only when the level actually rises.
        int newLevel = Math.min(bonusLaserLevel + 1, bonusLaserLevel_max);
        if (bonusLaserLevel != newLevel) {
            bonusLaserLevel = newLevel;
            addBonusBubble(String.format(Locale.ENGLISH, "!Laser%d!", newLevel));
        }
    }

    private void upgradePlasma() {
        int newLevel = Math.min(bonusPlasmaLevel + 1, bonusPlasmaLevel_max);
        if (bonusPlasmaLevel != newLevel) {
            bonusPlasmaLevel = newLevel;
            addBonusBubble(String.format(Locale.ENGLISH, "!Plasma%d!", newLevel));
        }
    }

    private void downgradeLaser() {
        // Level 4 drops to 2, level 3 to 2, and levels 2 and 1 stay the same.
        int newLevel = Math.max(bonusLaserLevel-2, Math.min(bonusLaserLevel,2));
        if (bonusLaserLevel != newLevel) {
            bonusLaserLevel = newLevel;
            addBonusBubble(String.format(Locale.ENGLISH, "!Laser%d!", newLevel));
        }
    }

    private void downgradePlasma() {
        // Drops one level with a floor of 1, e.g. 3 becomes 2.
        int newLevel = Math.max(bonusPlasmaLevel - 1, 1);
        if (bonusPlasmaLevel != newLevel) {
            bonusPlasmaLevel = newLevel;
            addBonusBubble(String.format(Locale.ENGLISH, "!Plasma%d!", newLevel));
        }
    }

    /**
     * Exposes the creature's rotation as a ManipulatedObject direction, ignores position updates,
     * and reports a slow factor of 1.
     */
    private static class CreatureRotator implements ManipulatedObject {
        final private Creature creature;
        CreatureRotator(Creature creature) {
            this.creature = creature;
        }

        @Override
        public void updateManipulatedPosition(PointF pos, float direction) {}

        @Override
        public float getDirection() {
            return creature.getRotation();
        }

        @Override
        public float getSlowFactor() {
            return 1;
        }
    }

    public void CheckForFood() {
        if(_targetGravityMover == null){return ;}
        // Uses the mover's position, which the creature follows, instead of the player's position.
        PointF pos = _targetGravityMover.getPosition();
        for(BonusFood food : SeattleGame.game().foodElements) {
            // Offsets are divided by the creature's margin size, so the 0.5 threshold scales with
            // the creature. For example, a margin 100 wide with food 40 units away horizontally
            // and level gives offsets 0.4 and 0.
            float dx = (pos.x - food.getPosition().x) / _creature.getMarginSize().x;
            float dy = (pos.y - food.getPosition().y) / _creature.getMarginSize().y;

            float distance = Calculate.distance(dx, dy);

            if(distance <= 0.5) {
                // eatenFood is the game's shared list. Duplicates are skipped, and the list is
                // emptied after this player eats everything in it.
                if ( !SeattleGame.game().eatenFood.contains(food) )
                    SeattleGame.game().eatenFood.add(food);
            }
        }
        
        int foodScore = 0;
        for(BonusFood food : SeattleGame.game().eatenFood){
            eat(food);
            foodScore += food.getFoodScore(1.0f);
            BaseActivity.updateScoreView();
        }
        SeattleGame.game().eatenFood.clear();
        if(foodScore > 0) {
            // Food score is summed and added to the player in one call.
            getPlayerInfo().addScore(foodScore);
        }
    }

    private void bonusLogic(double dt) {
        // Timers run only while the game is active. Each expiry clamps to 0 and plays the
        // power-down sound once.
        if ( !SeattleGame.state().isGameActive() )
            return ;
        if ( bonusLaserFast>0 ) {
            bonusLaserFast -= dt;
            if ( bonusLaserFast<=0 ) {
                bonusLaserFast = 0;
                BaseGame.mediaManager().play(MediaManager.Media.FX_POWERDOWN);
            }
        }
        if ( bonusPlasmaFast>0 ) {
            bonusPlasmaFast -= dt;
            if ( bonusPlasmaFast<=0 ) {
                bonusPlasmaFast = 0;
                BaseGame.mediaManager().play(MediaManager.Media.FX_POWERDOWN);
            }
        }
        if ( bonusLaserDouble>0 ) {
            bonusLaserDouble -= dt;
            if ( bonusLaserDouble<=0 ) {
                bonusLaserDouble = 0;
                BaseGame.mediaManager().play(MediaManager.Media.FX_POWERDOWN);
            }
        }
    }

	@Override
	public void gameStep(double dt) {
        try {
            super.gameStep(dt);
            // Step order: base step, food, bonus timers, input (skipped while sinking so the drown
            // direction holds), U_BOAT rotation, creature step, then shooting.
            CheckForFood();

            bonusLogic(dt);
            if (_creature != null) {
                if(!sinking) {
                    updateOnControllerChanged();
                }
                if(_creature.getType() == Creature.Type.U_BOAT) {
                    // An idle U_BOAT turns to 0 or 180 by its flip. While moving or sinking it
                    // turns to its movement direction, at a rate set by the game's speed zoom.
                    float targetRotation = _creature.getFlipX() ? 180 : 0;
                    boolean moving = (isMoving() && _creature.getTargetMover().isMoving()) || sinking;
                    if (moving) {
                        targetRotation = _creature.getMovementDirection();
                    }
                    _creature.setCreatureRotation(targetRotation, SeattleGame.game().getSpeedZoom(), dt);
                }
                _creature.gameStep(dt);
            }
            shootingLogic(dt);
        } catch(Exception e) {
            String msg = String.format(Locale.ENGLISH,"SeattlePlayer.gameStep() err=%s",e.getMessage());
            CoreApplication.logMsg(msg,true);
        }
	}
}
