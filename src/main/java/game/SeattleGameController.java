/*
 * Runs the round cycle of the Seattle game on top of GameController, with gameStep calling
 * matrixLogic, shootingLogic and foodLogic in that order unless the game is paused. With no
 * matrix, programCreatureMatrixAndVideo picks the next matrix type and direction, moves the
 * players to that side and starts a transition video. matrixLogic then counts down a few seconds,
 * fades the video, builds the matrix through createMatrix (which also raises difficulty) and
 * switches to the underwater video and a tinted background rectangle. removeCreatureMatrix ends a
 * round and starts the cycle again. Shots are queued in buffers and applied inside shootingLogic,
 * and foodLogic places bonus food at intervals.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import game.elements.BackgroundRectangle;
import game.elements.BackgroundVideoElement;
import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.EffectMoon;
import game.elements.HexapodCreature;
import game.elements.MultitexCreature;
import game.elements.Shot;
import game.elements.VideoElement;
import game.elements.player.Player;
import game.elements.player.SeattlePlayer;
import game.geometry.Calculate;
import game.matrix.CreatureMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import network.ControlHandler;

/**
 * High-level game logic of the Seattle game. The high-level game state is controlled by the state method
 * and the server player list is controlled here too.
 * Low-level player logic is inside the SeattlePlayer class.
 */
public class SeattleGameController extends GameController {


	//-----------------------------------------------------------------------------------------------------------
	// Local variables
	//-----------------------------------------------------------------------------------------------------------
	private int matrixSizeX,matrixSizeY;
	/**
	 * Counts matrices since the last reset; createMatrix compares it with level-dependent
	 * thresholds to grow the matrix and add shooters.
	 */
	private int matricesCreated;
	/**
	 * Starts at 3 on reset and is raised by createMatrix, up to 7, 9 or 13 depending on
	 * GAME_LEVEL.
	 */
	public int maxShootingCreatures;	// how many creatures can shoot
	/**
	 * Starts at 1 and rises per matrix by 0.1 + 0.03 * level, capped at 3 + 1.3 * level; at level
	 * 1 each step is 0.13 and the cap is 4.3.
	 */
	public float shootingAccuracy;
	/**
	 * Handed to each new matrix; starts at 1.6 (plus 0.4 per level while the game runs) and grows
	 * by 0.2 per matrix up to level + 3, so level 2 starts at 2.4 and stops at 5.
	 */
	private float speedZoom;
	/**
	 * Minimum countdown in seconds before the matrix appears; matrixLogic adds up to 2.3 random
	 * seconds, giving 4 to 6.3.
	 */
	private final float VIDEO_TIME = 4;
	/**
	 * Transition videos: videoBubliny is chosen for UP and DOWN matrix directions, videoWaves for
	 * LEFT and RIGHT.
	 */
	private VideoElement videoBubliny,videoWaves;
	/**
	 * Plays behind an active matrix and is faded out when the matrix is removed.
	 */
	private VideoElement videoUnderwater;
    /**
     * Tinted full-screen rectangle; null between removeSeattleBackground and the next
     * addSeattleBackground.
     */
    private BackgroundRectangle backgroundColor = null;
	/**
	 * jupiter is set when an ALIEN matrix is programmed and the cooldown allows it;
	 * createMoonEffect moves it into lastMoonJupiter and clears it, and either flag selects the
	 * darker palette.
	 */
	private boolean jupiter = false,lastMoonJupiter = false;
	/**
	 * When set, pause, resume and game over are forwarded to it.
	 */
	private SeattleTestController testController = null;
	/**
	 * Transition video of the current round; the after-end callback clears it, and matrixLogic
	 * treats null as the signal to program the next round.
	 */
	private VideoElement video = null;
	/**
	 * These two flags remember which videos pauseVideos stopped, so resumeVideos restarts only
	 * those; stop clears both.
	 */
	private boolean resumeVideoBackground = false;
	private boolean resumeVideoUnderwater = false;
	/**
	 * Last matrix direction passed to calcPlayerPositions.
	 */
	private Controller.Button currentPlayerOrientation = Controller.Button.NONE;
	/**
	 * Reusable pool of slot indices that calcPlayerPositions draws from without replacement.
	 */
	private ArrayList<Integer> tmpRandomOrder = new ArrayList<>();
	/**
	 * gameArea is the full game rectangle; playerArea is scratch space rebuilt per player and
	 * handed out as the gravity area.
	 */
	private RectF gameArea = new RectF(0, 0, GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
	private RectF playerArea = new RectF();
	/**
	 * Live shots; addShot and removeShot only touch the two buffers below, so shots can be queued
	 * while shootingLogic iterates this HashSet without modifying it mid-loop.
	 */
	private final Set<Shot> shots = new HashSet<>();
	private final Set<Shot> removeShots = new HashSet<>();
	private final Set<Shot> addShots = new HashSet<>();
	/**
	 * Remaining countdown in seconds before the matrix appears; 0 means no countdown is running.
	 */
	private double videoTime=0;
	/**
	 * Active matrix, null between rounds.
	 */
	private CreatureMatrix creatureMatrix = null;
	/**
	 * Makes programCreatureMatrixAndVideo choose the next matrix only once per round; createMatrix
	 * clears it.
	 */
	private boolean nextMatrixProgrammed = false;
	/**
	 * System time in milliseconds before which no new jupiter round is granted; 0 means no
	 * cooldown is running.
	 */
	private long jupiterTime = 0;
	private boolean dayNight = false;
	/**
	 * Step counter; every 30th step re-runs initVideos to replace failed videos.
	 */
	int iter = 0;

	/**
	 * Bonus food currently in the scene; PlaceSpecialFood counts entries per type to limit
	 * duplicates.
	 */
	public final Set<BonusFood> foodElements = new HashSet<>();		// BonusFood management
	/**
	 * Cleared together with foodElements on reset.
	 */
	public final ArrayList<BonusFood> eatenFood = new ArrayList<>();
	/**
	 * Seconds until the next PlaceSpecialFood call; 0 makes foodLogic draw a new interval on its
	 * next step.
	 */
	private float specialFoodInterval = 0;
	
	//-----------------------------------------------

	public SeattleGameController() {
	}

	@Override
	public void init() {
		// The parent is initialized before the sprite factory is set and the videos are created;
		// on first use all three video fields are null, so initVideos creates each one.
		super.init();
		spriteFactory = new SeattleSpriteFactory();
		initVideos();
	}


	@Override
	public void reset() {
		// Players are removed from the scene first, then difficulty returns to its start values;
		// the 0.4-per-level speed bonus applies only while a game is running, so level 1 starts at
		// 2.0.
		stop();
		if (creatureMatrix!=null) {
			creatureMatrix=null;
		}
		currentPlayerOrientation = Controller.Button.NONE;
		matrixSizeX = 4;
		matrixSizeY = 3;
		maxShootingCreatures = 3;
		shootingAccuracy = 1;
		speedZoom = 1.6f;
		if (SeattleGame.state().isGameRunning()) {
			speedZoom+=0.4f*BaseGame.GAME_LEVEL;
		}
		matricesCreated = 0;
		// The tint is rebuilt only if one existed, and super.reset runs last, after the food sets
		// are cleared.
		if (backgroundColor!=null) {
			addSeattleBackground();
		}
		foodElements.clear();
		eatenFood.clear();
		super.reset();
	}

	
	@Override
	void resetTextures() {
		// The sprite factory's textures are reset along with the parent's; deinitTextures below
		// does the same for teardown.
		super.resetTextures();
        SeattleSpriteFactory.reset();
	}

    
	@Override
	public void deinitTextures() {
		super.deinitTextures();
		SeattleSpriteFactory.deinit();
	}

	@Override
	void addSceneObjects() {
		CoreApplication.logMsg("SeattleGameController.addSceneObjects()");
		super.addSceneObjects();
		// Each video's rendering is prepared here, and the tint rectangle is built but not added
		// to the scene; addSeattleBackground adds it later.
		videoBubliny.initRendering();
		videoWaves.initRendering();
		videoUnderwater.initRendering();
		prepareBackground();
		SeattleGame.state().isGameSelection();
	}



	/**
	 * Creates each missing video and replaces each one whose isError is true. removeVideo acts
	 * only on an errored video, so a null field is just created. The underwater video also gets a
	 * white color, half alpha and a vertical flip.
	 */
	private void initVideos() {
		// videos with an error are replaced by new ones
		if (videoBubliny == null || videoBubliny.isError()) {
			removeVideo(videoBubliny);
			videoBubliny = createBackgroundVideo("data/Bubliny2.webm");
		}
		if (videoWaves == null || videoWaves.isError()) {
			removeVideo(videoWaves);
		    videoWaves = createBackgroundVideo("data/Breaking Waves 960x540 short 7 min.mp4");
		}
		if (videoUnderwater == null || videoUnderwater.isError()) {
			removeVideo(videoUnderwater);
			videoUnderwater = createBackgroundVideo("data/Neon Underwater.mp4");
			videoUnderwater.setColor(0xffffffff);
			videoUnderwater.setAlpha(0.5f);
			videoUnderwater.setFlipY(true);
		}
	}

	private void removeVideo(VideoElement video) {
		// A null or healthy video is left untouched; an errored one is logged with its source
		// path, its media player is reset and it is faded out.
		if (video!=null && video.isError()) {
			String msg = String.format(Locale.ENGLISH, "SeattleGameController.removeVideo(%s) src=%s", video.getName(), video.getMediaPlayer()==null?"-":video.getMediaPlayer().getFilePath());
			CoreApplication.logMsg(msg, true);
			if (video.getMediaPlayer()!=null) {
				video.getMediaPlayer().reset();
			}
			video.elementLeave(2);
		}
    }

	/**
	 * The background is always a color rectangle
	 */
	void prepareBackground() {
		// A new rectangle is built on each call and scaled to the full game size; it is not added
		// to the scene here.
		backgroundColor = new BackgroundRectangle();
		backgroundColor.getGlElement().setScale(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
		backgroundColor.getSize().set(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT);
		backgroundColor.getPosition().set(500, GameHelper.GAME_HEIGHT/2);
	}

	void updateBackgroundColor() {
		// Picks a random tint each call. The jupiter palette draws nextInt(4): blue and green 1/4
		// each, dark 1/2. The dayNight palette draws nextInt(3): yellow, gray and blue 1/3 each.
		// Otherwise nextInt(7): purple and teal 1/7 each, blue 2/7, dark 3/7. The color is applied
		// only if the rectangle exists.
		dayNight = SeattleSpriteFactory.getDayNight();
		int color = 0xFFFFFFFF;
		if (jupiter || lastMoonJupiter) {
			int i = CoreApplication.rand.nextInt(4);
			switch (i) {
				case 0:	color = 0x600000a0; break;				// blue
				case 1:	color = 0x6000a000; break;				// green
				default:color = 0x60000000; break;				// dark
			}
		} else if (dayNight) {
			int i = CoreApplication.rand.nextInt(3);
			switch (i) {
				case 0:	color = 0x60ffff00; break;				// yellow
				case 1:	color = 0x80808080; break;				// gray
				default:color = 0x800080ff; break;				// blue
			}
		} else {
			int i = CoreApplication.rand.nextInt(7);
			switch (i) {
				case 0:	color = 0x60600020; break;				// dark purple
				case 1: color = 0x60006040; break;				// dark teal
				case 2:
				case 3:	color = 0x600000a0; break;				// blue
				default:color = 0x60000000; break;				// dark
			}
		}
		if (backgroundColor!=null) {
			backgroundColor.setColor(color);
		}
	}

	private void removeSeattleBackground() {
		// Fades the rectangle only if it is in the scene, but the field is always cleared, so the
		// next addSeattleBackground builds a fresh one.
		if (backgroundColor!=null && BaseGame.scene().backgroundElements.contains(backgroundColor)) {
			backgroundColor.elementLeave(7);
		}
		backgroundColor = null;
	}

	private void addSeattleBackground() {
		// Builds a rectangle if needed, gives it a new random tint, starts its enter fade and adds
		// it as a background element.
		if (backgroundColor==null) {
			prepareBackground();
		}
		updateBackgroundColor();
		backgroundColor.elementEnter(7);
		addBackgroundElement(backgroundColor);
	}

	// =============================================================================================
	/**
	 * We are going to create moon, jupiter or something else.
	 */
	@Override
	public void createMoonEffect() {
		// The tint is taken down while the parent builds the moon effect and rebuilt afterward
		// with a new color. EffectMoon.videoJupiter is set before the parent call reads it.
		// Copying jupiter into lastMoonJupiter keeps the dark palette for later tints until the
		// next moon effect.
		removeSeattleBackground();
		EffectMoon.videoJupiter = jupiter;
		super.createMoonEffect();
		addSeattleBackground();
		lastMoonJupiter = jupiter;
		jupiter = false;
	}


	VideoElement createBackgroundVideo(String fileName) {
		// When playback ends, the element leaves rendering and video is cleared, so matrixLogic's
		// next step programs a new round.
		BackgroundVideoElement bgElement = new BackgroundVideoElement(fileName);
		Runnable onPlayed = () -> {
			removeRenderingElement(bgElement);
			if (video!=null) {
			    video = null;
			}
		};
		bgElement.setAfterEnd(onPlayed);
		return bgElement;
	}


	// =============================================================================================

	// The application paused the game
	void pauseVideos() {
		// Only videos that are actually playing are paused and flagged for resume.
		if (video!=null && video.isPlaying()) {
			resumeVideoBackground = true;
			video.pause();
		}
		if (videoUnderwater!=null && videoUnderwater.isPlaying()) {
			resumeVideoUnderwater = true;
			videoUnderwater.pause();
		}
		if (testController!=null) {
			testController.pauseGame();
		}
	}

	// The application resumed the game
	void resumeVideos() {
		// A resumed transition video also gets a fresh tint; the underwater video restarts only if
		// it is still among the background elements.
		if (resumeVideoBackground) {
			resumeVideoBackground = false;
			video.start();
			updateBackgroundColor();
		}
		if (resumeVideoUnderwater) {
			resumeVideoUnderwater = false;
			if (BaseGame.scene().backgroundElements.contains(videoUnderwater)) {
				videoUnderwater.start();
			}
		}
		if (testController!=null) {
			testController.resumeGame();
		}
	}


	// =============================================================================================

	/**
	 * Game over
	 */
	void gameOver() {
		// The test controller is told first, then players are removed from the scene.
		if (testController!=null)
			testController.gameOver();
		stop();
	}

	// =============================================================================================

	/**
	 * Removes the players from the scene and forgets the paused videos
	 */
	private void stop() {
		// Removes every listed player's element from the scene and drops any pending video
		// resumes.
		for (ServerPlayerInfo playerInfo: SeattleGame.state().getPlayerList()) {
			SeattleGame.scene().removeElement(playerInfo.getPlayer());
		}
		resumeVideoBackground = false;
		resumeVideoUnderwater = false;
	}

	// ========================================================================================================



	@Override
	public void initPlayers() {
		// err records how far the method got, so the log written by the catch block shows which
		// step threw.
		int err = 0;
		try {
			StringBuilder msg = new StringBuilder();
			msg.append("SeattleGameController.initPlayers() ");
			int msgLength = msg.length();
			CoreApplication.logMsg(msg.toString());
			err = 1;
			super.initPlayers();

			SparseArray<PlayerInfo> players = BaseGame.state().getPlayers();
			List<ServerPlayerInfo> playerList = BaseGame.state().getPlayerList();
			err = 2;
			// The player list is rebuilt from slots 1 to MAX_PLAYERS while holding the players
			// array's lock. A slot counts if it has no remote or its remote is connected. A local
			// player gets a SeattlePlayer without a remote, and the activity connects to it. A
			// remote player is created only while its remote is connected.
			synchronized (BaseGame.state().getPlayers()) {
				int playerCount  = 0;
				playerList.clear();
				for (int number = 1; number <= PlayerGameState.MAX_PLAYERS; number++) {		// iterate all players connected
					ServerPlayerInfo playerInfo = (ServerPlayerInfo) players.get(number);
					if (playerInfo != null) {
						if (playerInfo.getRemote() == null || playerInfo.getRemote().isConnected()) {
							playerCount++;
							SeattlePlayer player = null;
							if (playerInfo.isLocal()) {
								player = new SeattlePlayer(playerInfo, null);
								SeattleGame.activity().connectToPlayer(playerInfo);
							} else {
								RemoteDevice remote = playerInfo.getRemote();
								if (remote != null && remote.isConnected()) {
									player = new SeattlePlayer(playerInfo, remote);
								}
							}
							err = 3;
							if (player != null) {
								// For remote players getRemote is non-null at this point, because
								// a player is only created when its remote exists.
								msg.append(String.format(Locale.ENGLISH, "%s created, %s", player.getName(), (playerInfo.isLocal() ? "local" : "remote (" + playerInfo.getRemote().getInfoString() + ")")));
								CoreApplication.logMsg(msg.toString());
								msg.setLength(msgLength);
								err = 4;
								playerInfo.setPlayer(player);				// this is way to access the player through playerInfo object
								player.setSpeed(223);
								player.playerColor = playerInfo.getPlayerColor();
								// Marked not playing so that the next calcPlayerPositions treats
								// it as a newcomer, teleports it and starts its enter fade.
								playerInfo.setPlaying(false);
								err = 5;
								playerInfo.setState(ControlHandler.PlayerState.PLAYING);
								BaseGame.state().addPlayerToList(playerInfo);
								player.initGraphic();

								addRenderingElement(player);
							}

						}
					}
				}
				CoreApplication.logMsg(msg.append("[").append(Thread.currentThread().getName()).append("] BaseGame.state().getPlayerList().size()=").append(BaseGame.state().getPlayerList().size()).toString());
				msg.setLength(msgLength);
				err = 6;
				// Once every player is listed, they are spread around the centre and then told the
				// PLAYING state.
				calcPlayerDefaultPositions();
				err = 7;
				informPlayers(ControlHandler.PlayerState.PLAYING);
			}
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "SeattleGameController.initPlayers() err=%d msg=%s", err, e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
	}

	public void calcPlayerDefaultPositions() {
		// count is a float, so the slot angle divides exactly: with 3 players the offsets are 0,
		// 120 and 240 degrees.
		float count = (float) BaseGame.state().getPlayerList().size();
		if (count <= 1) {
			// nothing to arrange for a single player
			return;
		}
		PointF position;
		double angle = CoreApplication.rand.nextInt(360);
		int index = 0;
		for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
			index++;
			// players are placed on an ellipse around the centre, starting at a random angle
			position = new PointF();
			// The ellipse has a horizontal radius of 170 and a vertical radius of 0.17 *
			// GAME_HEIGHT; a start of 30 degrees with 4 players gives 30, 120, 210 and 300.
			double radiant = (float) angle + 360 * (index - 1) / count;
			radiant = radiant * Math.PI / 180.0;
			double px = GameHelper.GAME_WIDTH / 2.0 + 170 * Math.sin(radiant);
			double py = GameHelper.GAME_HEIGHT / 2.0 + GameHelper.GAME_HEIGHT * 0.17 * Math.cos(radiant);
			position.set((int) px, (int) py);

			Player p = pi.getPlayer();
			if (p != null)
				p.setPosition(position);
		}
	}

	/**
	 * Lines players up along the side named by matrixDirection. Each player gets a distinct random
	 * slot alpha in [0, 1]: for UP/DOWN x = 500 + (alpha - 0.5) * 450, so 3 players land at 275,
	 * 500 and 725. For LEFT/RIGHT y spans 0.55 to 1.45 of half the height. The method also picks
	 * each player's creature and sets the gravity areas.
	 */
	private void calcPlayerPositions(Controller.Button matrixDirection) {
		StringBuilder msg = null;
		try {
			msg = new StringBuilder();
			msg.append("SeattleGameController.calcPlayerPositions() ");
			if (creatureMatrix == null) {
				msg.append("matrix == null ");
			}
			CoreApplication.logMsg(msg.append("direction=").append(matrixDirection.toString()).toString());
			msg.setLength(44);
			double step = GameHelper.GAME_HEIGHT / 2.0;
			double startingPosX = 0, startingPosY = 0;

			// With no players it returns before currentPlayerOrientation changes.
			if (BaseGame.state().getPlayerList().isEmpty()) {
				CoreApplication.logMsg(msg.append("[").append(Thread.currentThread().getName()).append("] BaseGame.state().getPlayerList().isEmpty()").toString());
				return;
			}
			currentPlayerOrientation = matrixDirection;
			int count = BaseGame.state().getPlayerList().size();
			tmpRandomOrder.clear();
			for (int i = 0; i < count; i++) {
				tmpRandomOrder.add(i);
			}

			// every player gets a random, unique slot along the matrix side
			for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
				double alpha;
				// A single player takes the middle slot; otherwise a random index is removed from
				// the pool, so no two players share a slot.
				if (count <= 1) {
					alpha = 0.5;
				} else {
					int i = CoreApplication.rand.nextInt(tmpRandomOrder.size());
					i = tmpRandomOrder.remove(i);
					alpha = i / (double) (count - 1);
				}

				boolean vertical = true;
				switch (matrixDirection) {
					case DOWN:
					case UP: {
						int odstup = 0;
						// For MOUCHA matrices the edge distance is 51 on UP/DOWN (0 otherwise) and
						// 100 on LEFT/RIGHT (67 otherwise).
						if (SeattleSpriteFactory.getMatrixType() == Creature.Type.MOUCHA)
							odstup = +51;
						startingPosX = 500 + (alpha - 0.5) * 0.9 * 500;
						if (matrixDirection == Controller.Button.UP)
							startingPosY = 0 + odstup;
						else
							startingPosY = GameHelper.GAME_HEIGHT - odstup;
					}
					break;
					case LEFT:
					case RIGHT: {
						int odstup = 67;
						if (SeattleSpriteFactory.getMatrixType() == Creature.Type.MOUCHA)
							odstup = 100;
						if (matrixDirection == Controller.Button.LEFT)
							startingPosX = 0 + odstup;
						else
							startingPosX = GameHelper.GAME_WIDTH - odstup;
						startingPosY = step + (alpha - 0.5) * 0.9 * step;
						vertical = false;
					}
					break;
				}
				SeattlePlayer player = (SeattlePlayer) pi.getPlayer();
				if (player != null) {
					PointF newPosition = new PointF();
					Creature.Type type = Creature.Type.NOTHING;
					// Set when the player is teleported or its creature replaced; installSipka
					// then runs once below.
					boolean installSipka = false;
					// Only players not yet playing are teleported and marked as entering. Players
					// already playing keep their position and are pulled to the new area through
					// gravity. A player sinking after a lost life (not active) is left to respawn
					// or die through its own leave fade.
					if (!player.getPlayerInfo().isPlaying() && player.isActive()) {
						// a newcomer gets the starting position at once
						newPosition.set((float) startingPosX, (float) startingPosY);
						player.getPlayerInfo().setPlaying(true);
						player.elementEnter(2);
						player.setPosition(newPosition);
						installSipka = true;
					}
					// Vertical sides pick MOUCHA or U_BOAT at random, horizontal sides pick
					// U_BOAT, and a MOUCHA matrix forces MOUCHA; MOUCHA is then split evenly into
					// MOUCHA and KOMAR.
					if (vertical) {
						type = (CoreApplication.rand.nextBoolean() ? Creature.Type.MOUCHA : Creature.Type.U_BOAT);
					} else {
						type = Creature.Type.U_BOAT;
					}
					if (SeattleSpriteFactory.getMatrixType() == Creature.Type.MOUCHA) {
						type = Creature.Type.MOUCHA;
					}

					if (type == Creature.Type.MOUCHA) {
						// flies come in two kinds
						if (CoreApplication.rand.nextBoolean())
							type = Creature.Type.MOUCHA;
						else
							type = Creature.Type.KOMAR;
					}

					MultitexCreature multitexCreature = null;
					// An existing multi-texture creature's position overrides newPosition, so a
					// replacement creature appears where the old one was.
					if (player.getCreature() instanceof MultitexCreature) {
						multitexCreature = (MultitexCreature) player.getCreature();
						newPosition.set(multitexCreature.getPosition());
					}
					// A new creature is made when there is none or its type differs; a null result
					// from the factory ends the method, leaving the remaining players unprocessed.
					if (multitexCreature == null || player.getCreature().getType() != type) {
						multitexCreature = SeattleSpriteFactory.createMultiCreature(type);
						installSipka = true;
						if (multitexCreature == null) {
							CoreApplication.logMsg(msg.append("calcPlayerPositions(): multitexCreature = null").toString());
							msg.setLength(44);
							return;
						}
						multitexCreature.setTargetPosition(player.getPosition());
						multitexCreature.getPosition().set(newPosition);

						player.setCreature(multitexCreature);

						if (multitexCreature.getCreatureVisualizer() != null) {
							multitexCreature.getCreatureVisualizer().updateMarkSize(120);
						}
						if (multitexCreature instanceof HexapodCreature) {
							multitexCreature.initialUpdatePosition();
						}
					}
					if (installSipka) {
						player.installSipka();
					}

					final float LO_MARGIN = Math.min(GameHelper.GAME_WIDTH,GameHelper.GAME_HEIGHT) * 0;
					// The margin is 5% of the smaller game dimension; the area is then the game
					// rectangle shrunk by half the player's margin size on each side.
					final float HI_MARGIN = Math.min(GameHelper.GAME_WIDTH,GameHelper.GAME_HEIGHT)  * 0.05f;
					playerArea.set(gameArea);
					playerArea.left += player.getMarginSize().x / 2.0f;
					playerArea.right -= player.getMarginSize().x / 2.0f;
					playerArea.top += player.getMarginSize().y / 2.0f;
					playerArea.bottom -= player.getMarginSize().y / 2.0f;

					if (creatureMatrix!=null) {
						// the players are kept in a strip along the matrix side
						switch (matrixDirection) {
							case UP:
								playerArea.bottom = playerArea.top;
								playerArea.top += LO_MARGIN;
								playerArea.bottom += HI_MARGIN;
								break;
							case DOWN:
								playerArea.top = playerArea.bottom;
								playerArea.top += -HI_MARGIN;
								playerArea.bottom += -LO_MARGIN;
								break;
							case LEFT:
								playerArea.right = playerArea.left;
								playerArea.left += LO_MARGIN;
								playerArea.right += HI_MARGIN;
								break;
							case RIGHT:
								playerArea.left = playerArea.right;
								playerArea.left += -HI_MARGIN;
								playerArea.right += -LO_MARGIN;
								break;
							default:
								playerArea = getGameArea();
								break;
						}

						// If the strip is inverted along the spread axis, it is widened to 1 unit:
						// left 600 and right 400 give diff 201, so the result is 499.5 to 500.5.
						if (vertical) {
							float diff = playerArea.left - playerArea.right;
							if (diff > 0) {
								diff += 1;
								playerArea.left -= diff / 2;
								playerArea.right += diff / 2;
							}
						} else {
							float diff = playerArea.top - playerArea.bottom;
							if (diff > 0) {
								diff += 1;
								playerArea.top -= diff / 2;
								playerArea.bottom += diff / 2;
							}
						}
						// Set on each iteration, so the matrix ends up with the last processed
						// player's strip.
						creatureMatrix.setGravityArea(playerArea);
					}
					// Players may move anywhere inside a copy of the game area, but gravity pulls
					// them to the strip, or to the shrunk game area when no matrix exists.
					player.setBoundingArea(new RectF(getGameArea()));
					player.setGravityArea(playerArea);
					CoreApplication.logMsg(msg.append("name=").append(player.getName()).append(" newPosition=").append(player.getPosition().toString()).append(" boundingArea=").append((playerArea == null ? "none" : playerArea.toString())).toString());
					msg.setLength(44);
				}
			}
		} catch (Exception e) {
			String msg2 = String.format(Locale.ENGLISH, "SeattleGameController.calcPlayerPositions() err=%s",e.getMessage());
			CoreApplication.logMsg(msg2, true);
		}
	}

	public void addShot(Shot shot) {
		// Queued only; shootingLogic adds the shot to rendering and to the live set on its next
		// step.
		addShots.add(shot);
	}

	public void removeShot(Shot shot) {
		removeShots.add(shot);
	}

	/**
	 * New shots are flushed into rendering and into the live set first. Hit tests run only while a
	 * matrix exists, and shots already queued for removal are skipped. A player's shot hits the
	 * nearest ALIVE creature within 50 units, and a creature's shot hits the nearest playing,
	 * alive player within 50. The initial mindist of 1000 never limits the search, because the 50
	 * check is stricter. Hit shots get leave, and queued removals are applied at the end.
	 */
	private void shootingLogic(double stepTime) {
		try {
			for (Shot shot:addShots) {
				addRenderingElement(shot);
			}			
			shots.addAll(addShots);
			addShots.clear();
			Creature[] creatures = (creatureMatrix==null?null:creatureMatrix.getCreatures());

    	if (creatures!=null) {
			for (Shot shot:shots) {
				if (removeShots.contains(shot))
					continue;
				if (shot.getParent() instanceof SeattlePlayer) {
					SeattlePlayer seattlePlayer = (SeattlePlayer) shot.getParent();
					Creature nearestCreature = null;
					PointF shpos = shot.getPosition();
					double mindist = 1000;
					for (int i=0; i<creatures.length; i++) {
						if (creatures[i].getState()== Creature.State.ALIVE) {
							PointF pos = creatures[i].getPosition();
							double dist = Calculate.distance(pos.x - shpos.x, pos.y - shpos.y);
							if (mindist > dist && dist < 50) {
								mindist = dist;
								nearestCreature = creatures[i];
							}
						}
					}
					if (nearestCreature != null) {
						try {
							nearestCreature.damage(shot);
							shot.leave();
						} catch (Exception e) {
							String msg = String.format(Locale.ENGLISH, "SeattleGameController.shootingLogic() shot=%s err=%s", shot.getName(), e.getMessage());
							CoreApplication.logMsg(msg, true);
							nearestCreature.damage(shot);						// repeat without surrounding the exception
						}
					}
				}

				if (shot.getParent() instanceof Creature) {
					SeattlePlayer nearestPlayer = null;
					PointF shpos = shot.getPosition();
					double mindist = 1000;
					for (ServerPlayerInfo pi : BaseGame.state().getPlayerList()) {
						SeattlePlayer player = (SeattlePlayer) pi.getPlayer();
						// Players not yet playing or already dead cannot be hit.
						if (player.getPlayerInfo() == null || !player.getPlayerInfo().isPlaying() || !player.playerAlive)
							continue;
						PointF pos = player.getPosition();
						double dist = Calculate.distance(pos.x - shpos.x, pos.y - shpos.y);
						if (mindist > dist && dist < 50) {
							mindist = dist;
							nearestPlayer = player;
						}
					}
					if (nearestPlayer != null) {
						try {
							nearestPlayer.damage(shot);
							shot.leave();
						} catch (Exception e) {
							String msg = String.format(Locale.ENGLISH, "SeattleGameController.shootingLogic() shot=%s err=%s", shot.getName(), e.getMessage());
							CoreApplication.logMsg(msg, true);
							nearestPlayer.damage(shot);						// repeat without surrounding the exception
						}
					}
				}
			}
		}
			shots.removeAll(removeShots);
			removeShots.clear();
    	} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "SeattleGameController.shootingLogic(%.3f) err=%s", stepTime, e.getMessage());
			CoreApplication.logMsg(msg, true);
			shots.removeAll(removeShots);						// apply the buffered removals anyway
			removeShots.clear();
		}
	}


	public CreatureMatrix getCreatureMatrix() {
		return creatureMatrix;
	}


	public float getSpeedZoom() {
		return speedZoom;
	}


	// =============================================================================================
	// Video
	private void programCreatureMatrixAndVideo()
	{
		// Runs once per round: the factory chooses the next type and direction, and players move
		// to that side. An ALIEN round becomes jupiter when the cooldown has passed. Because
		// jupiterTime starts at 0, the first ALIEN round qualifies and starts a 10-minute
		// cooldown, and an ALIEN round 5 minutes later does not.
		if (!nextMatrixProgrammed) {
			nextMatrixProgrammed = true;
			SeattleSpriteFactory.prepareNextMatrixType();
			calcPlayerPositions(SeattleSpriteFactory.getMatrixDirection());
			jupiter = false;
			if (SeattleSpriteFactory.matrixType == Creature.Type.ALIEN) {
				if (System.currentTimeMillis() > jupiterTime) {
					jupiterTime = 0;
					jupiter = true;
				}
				if (jupiterTime == 0) {
					jupiterTime = System.currentTimeMillis() + 10 * 60 * 1000;
				}
			}
		}
	    // The video is chosen on every call, but it is started and added only if it is not already
	    // a background element.
	    switch (SeattleSpriteFactory.getMatrixDirection()) {
			case UP:
			case DOWN: video = videoBubliny; break;
			case RIGHT: 
			case LEFT: video = videoWaves; break;
			default: break;
		}
	    if (video !=null && !BaseGame.scene().backgroundElements.contains(video)) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.changeBackgroundVideo() videoTime=%.2f start %s", videoTime, video.getMediaPlayer().getFilePath()));
	        video.start();
			video.elementEnter(5);
			addBackgroundElement(video);
	    }
	}

	// =============================================================================================
	// matrix


	/**
	 * create and add new matrix to the scene, after video is over
	 * @return created creature matrix
	 */
	private CreatureMatrix createMatrix() {
		try {
			nextMatrixProgrammed = false;
			// The matrix is built with the current speedZoom; the 0.2 increase applies to the next
			// one.
			creatureMatrix = SeattleSpriteFactory.createMatrix(matrixSizeX, matrixSizeY, speedZoom);
			CoreApplication.logMsg("SeattleGameController.createMatrix() " + creatureMatrix.toString());
			speedZoom = Math.min(speedZoom+0.2f, BaseGame.GAME_LEVEL + 3);

			matricesCreated++;

			// the matrix grows with the number of matrices created
			if (matricesCreated==2)
				matrixSizeX++;
			if (SeattleGame.state().isGameRunning()) {
				if (matricesCreated==4 - BaseGame.GAME_LEVEL/2)
					matrixSizeY++;
				if (matricesCreated==7 - BaseGame.GAME_LEVEL)
					matrixSizeY++;
				if (matricesCreated==7 && BaseGame.GAME_LEVEL==2)
					matrixSizeX++;

				shootingAccuracy = Math.min(shootingAccuracy + 0.1f + 0.03f * BaseGame.GAME_LEVEL, 3 + 1.3f * BaseGame.GAME_LEVEL);
				// Level 0 adds a shooter at matrices 3, 6, 9…; level 1 at 2, 5, 8…; level 2 at
				// every odd count.
				switch (BaseGame.GAME_LEVEL) {
					case 0:
						if (matricesCreated >= 3 && matricesCreated % 3 == 0) {
							maxShootingCreatures = Math.min(maxShootingCreatures + 1, 7);
						}
						break;
					case 1:
						if (matricesCreated >= 2 && matricesCreated % 3 == 2) {
							maxShootingCreatures = Math.min(maxShootingCreatures + 1, 9);
						}
						break;
					case 2:
						if (matricesCreated >= 1 && matricesCreated % 2 == 1) {
							maxShootingCreatures = Math.min(maxShootingCreatures + 1, 13);
						}
						break;
					default:
						break;
				}
			}

			BaseGame.scene().addElement(creatureMatrix);
			if (SeattleGame.state().isGameRunning()) {
				calcPlayerPositions(creatureMatrix.getMatrixDirection());
				SeattleSpriteFactory.createMatrixArrows(creatureMatrix.getMatrixDirection());
			}
			// A selected menu entry whose id starts with "matrix" is deselected once the new
			// matrix is in place.
			ControlView controlView = BaseGame.activity().getControlView();
			if (controlView!=null) {
				String id = controlView.getUiHelper()!=null?controlView.getUiHelper().mSelectedDeviceAddr:null;
				if (id != null && id.startsWith("matrix")) {
					controlView.getUiHelper().mSelectedDeviceAddr = "";
				}
			}
			return creatureMatrix;
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "SeattleGameController.createMatrix() err=%s", e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
		// On failure, matrixLogic stores this null as creatureMatrix.
		return null;
	}


	public void removeCreatureMatrix() {
		try {

		// Removes the matrix, fades the underwater video and the tint, then programs the next
		// round at once, so the transition video starts without waiting for matrixLogic.
		CoreApplication.logMsg("SeattleGameController.removeCreatureMatrix() " + (creatureMatrix==null?"-":creatureMatrix.toString()));
		BaseGame.scene().removeElement(creatureMatrix);
		creatureMatrix = null;
		if (BaseGame.scene().backgroundElements.contains(videoUnderwater)) {
			videoUnderwater.elementLeave(5);
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.removeCreatureMatrix() leave %s", videoUnderwater.getMediaPlayer().getFilePath()));
		}
		removeSeattleBackground();

			programCreatureMatrixAndVideo();
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "SeattleGameController.removeCreatureMatrix() err=%s", e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
	}


	/**
	 * Plays the background video for a while and then brings in the creature matrix
	 * @param stepTime time from the last frame to the next frame
	 */
	private void matrixLogic(double stepTime) {
		// Runs in three phases. With no transition video, it programs a round if no matrix exists.
		// While the countdown runs, it decreases it and acts at zero. Otherwise it starts the
		// countdown when no matrix exists.
		try {
			iter ++;
      		if (iter % 30 == 0) {
				initVideos();
			}

			if (video == null) {
				if (creatureMatrix==null) {
					programCreatureMatrixAndVideo();
				}
				return;
			}
			if (videoTime> 0) {
				videoTime-= stepTime;
				// Clamping lets the zero check catch overshoot: 0.01 s left minus a 0.016 s step
				// becomes 0, and the matrix appears on that step.
				if (videoTime<0) {
					videoTime=0;
				}
				if (videoTime == 0) {
					CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.matrixLogic() leave %s", video.getMediaPlayer().getFilePath()));
					// At zero the transition video fades, the matrix is created if absent, the
					// underwater video starts if not already shown, and a fresh tint is added.
					video.elementLeave(8);
					if (creatureMatrix==null) {
						creatureMatrix = createMatrix();
					}
					if (!BaseGame.scene().backgroundElements.contains(videoUnderwater)) {
						CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.matrixLogic() start %s", videoUnderwater.getMediaPlayer().getFilePath()));
						videoUnderwater.start();
						videoUnderwater.elementEnter(5);
						addBackgroundElement(videoUnderwater);
					}
					addSeattleBackground();
				}
				return;
			}
			// The first step that sees a playing video with no countdown and no matrix starts the
			// countdown, so each video gets exactly one timed run.
			if (videoTime == 0 && creatureMatrix == null) {
				videoTime= VIDEO_TIME + CoreApplication.rand.nextFloat() * 2.3;
			}
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "SeattleGameController.matrixLogic() err=%s",e.getMessage());
			CoreApplication.logMsg(msg, true);
		}
	}


	@Override
	public void processMenuFunction(String id) {

		// Matrix ids force that matrix type at once through testChangeMatrix. Otherwise game-level
		// cycles GAME_LEVEL through 0, 1 and 2, game-settings opens settings, and game-exit saves
		// configuration and ends the process. Unknown ids map to -1 and do nothing.
		int s=0;
		Creature.Type creatureType = Creature.Type.NOTHING;
		switch (id) {
			case "matrix-alien":creatureType = Creature.Type.ALIEN ; break;
			case "matrix-korona":creatureType = Creature.Type.CORONA ; break;
			case "matrix-fish":creatureType = Creature.Type.FISH ; break;
			case "matrix-moucha":creatureType = Creature.Type.MOUCHA ; break;
			case "matrix-meduza":creatureType = Creature.Type.MEDUZA ; break;
			default: break;
		}
		if (creatureType!=Creature.Type.NOTHING) {
			testChangeMatrix(creatureType);
			return;
		}
		switch (id) {
			case "game-level": s=1; break;
			case "game-settings": s=0; break;
			case "game-exit": s=2; break;
			default: s=-1; break;
		}
		switch (s) {
			case 0:
				BaseApplication.instance().openSettings();
				break;
			case 2:
				BaseGame.activity().saveConfiguration();
				System.exit(0);
				break;
			case 1:
				BaseGame.GAME_LEVEL = (BaseGame.GAME_LEVEL + 1) % 3;
				break;

		}
	}


	private void testChangeMatrix(Creature.Type type) {
		// Preselects the type in the factory, then has the state end the current matrix, so the
		// next round uses it.
		SeattleSpriteFactory.preselectMatrixType = type;
		SeattleGame.state().killMatrix();
	}


	// ==================================================================================================
	// FOOD
	private PointF placeInDistance(RectF area, PointF size, int playerDistance) {
		// The first random point is the fallback. Up to 17 more candidates follow, and the first
		// one whose squared distance to every living player is at least playerDistance squared is
		// returned (150 gives 22500). Candidates keep half the size inside the area. With
		// playerDistance 0 or less, the fallback is returned.
		float x = area.left + size.x / 2 + CoreApplication.rand.nextFloat() * (area.width()-size.x);
		float y = area.top + size.y / 2 + CoreApplication.rand.nextFloat() * (area.height()-size.y);
		PointF maxPos = new PointF(x,y);
		for (int i=17; i-->0; ) {
			x = area.left + size.x / 2 + CoreApplication.rand.nextFloat() * (area.width()-size.x);
			y = area.top + size.y / 2 + CoreApplication.rand.nextFloat() * (area.height()-size.y);
			if (playerDistance>0) {		// check the distance from other players
				boolean placeok = true;
				int distSqu = 0;		// sum of squared distances to the players
				for (ServerPlayerInfo ps : SeattleGame.state().getPlayerList()) {
					Player player = ps.getPlayer();
					if (player==null || !player.playerAlive) continue;
					int dx = (int)(player.getPosition().x - x);
					int dy = (int)(player.getPosition().y - y);
					int dxxyy=dx*dx+dy*dy;
					if (dxxyy<playerDistance*playerDistance) {
						placeok = false;
						break;
					}
					distSqu+=dxxyy;
				}
				if (placeok) {
					float f = distSqu;
					maxPos.x = x;
					maxPos.y = y;
					return maxPos;		// first place far enough from all players
				}
			}
		}
		return maxPos;
	}


	private void PlaceSpecialFood() {
		Creature.Type type;
		// nextInt(16) gives these weights: BONUS1 and BONUS4 3/16 each, BONUS2, BONUS3 and BONUS5
		// 2/16 each, BONUS_MEDIKIT 4/16.
		switch (CoreApplication.rand.nextInt(16)) {
			case 0: case 1: case 2:
				type=Creature.Type.BONUS1;
				break;
			case 3: case 4:
				type=Creature.Type.BONUS2;
				break;
			case 5: case 6:
				type=Creature.Type.BONUS3;
				break;
			case 7: case 8: case 9:
				type=Creature.Type.BONUS4;
				break;
			case 10: case 11:
				type=Creature.Type.BONUS5;
				break;
			default:
				type=Creature.Type.BONUS_MEDIKIT;
				break;
		}
		int count=0;
		for (BonusFood bonusFood:foodElements) {
			if (bonusFood.getType()==type)
				count++;
		}
		int maxCount;
		switch (type) {
			case BONUS_MEDIKIT: maxCount=3;
				break;
			case BONUS1: case BONUS2: case BONUS3: case BONUS4: case BONUS5:
			default: maxCount=2;
				break;
		}
		// Placement is skipped when more than maxCount items of the chosen type are already in
		// foodElements.
		if (count>maxCount) return;

		BonusFood spec=SeattleSpriteFactory.createBonusFood(type);
		int minDist;
    	// Food keeps 300 units from players between rounds and 150 during a matrix.
    	if (getCreatureMatrix()==null)
			minDist = 300;
    	else
			minDist = 150;
		RectF area = new RectF();
    	area.set(getGameArea());
    	// During a matrix, food is placed in the matrix's gravity strip, extended by 100 units (70
    	// for UP) on one side chosen by the direction.
    	if (getCreatureMatrix()!=null
		&& getCreatureMatrix().getGravityArea()!=null) {
    		area.set(getCreatureMatrix().getGravityArea());
			Controller.Button direction = getCreatureMatrix().getMatrixDirection();
			if (direction == Controller.Button.DOWN) {
				area.top -= 100;
			} else if (direction == Controller.Button.LEFT) {
				area.left -= 100;
			} else if (direction == Controller.Button.RIGHT) {
				area.right += 100;
			} else if (direction == Controller.Button.UP) {
				area.bottom += 70;
			}
		}
		PointF pos = placeInDistance(area, spec.getSize(), minDist);
		// The food lives for 13.7 to 21.4 seconds.
		spec.timeToLive = CoreApplication.rand.nextFloat()*7.7f + 13.7f;
		spec.setPosition(pos);
		BaseGame.scene().addElement(spec);
		foodElements.add(spec);
	}

	private void foodLogic(double stepTime) {
		// Nothing happens unless the game is active. When the interval runs out, food is placed
		// and the interval is set to 0; the next step draws a new interval of 3.77 to 6.54
		// seconds, so placements are spaced by the interval plus one step.
		if (!SeattleGame.state().isGameActive())
			return;
		if (specialFoodInterval >0) {
			specialFoodInterval -= stepTime;
			if (specialFoodInterval <=0) {
				specialFoodInterval =0;
				PlaceSpecialFood();
			}
		} else {
			specialFoodInterval = CoreApplication.rand.nextFloat()*2.77f + 3.77f;
		}
	}


	/**
	 * Method for Game main thread to proccess a game logic with given game step time
	 *
	 * @param stepTime - time passed from last game step
	 */
	@Override
	public void gameStep(double stepTime) {
		// A paused game skips the parent step too. Matrix logic runs before shooting, so a matrix
		// created this step is already hit-tested.
		if (SeattleGame.state().isGamePaused()) return;
		super.gameStep(stepTime);
		matrixLogic(stepTime);
		shootingLogic(stepTime);
		foodLogic(stepTime);
	}

}
