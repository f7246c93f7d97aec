/*
 * Holds the game's logical size, shared bitmaps and color filters, and draws player figures: a
 * vector pacman for Neon players and per-player recolored bitmap icons for Seattle and Berlin
 * players. The inner UIHelper turns a screen size into a grid of top-bar fields and a control area
 * in sizeChanged, and every drawing method then reads those rects, so sizeChanged must run before
 * any drawing. drawGameSelection rebuilds the device and menu list on each call, drawSelectionList
 * lays it out in scrollable columns and records each row's rect in listRectMap, and
 * processListTouch maps a touch back to a device id through that map. Paint objects are shared and
 * reconfigured by each call.
 */
package game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;

import app.CoreActivity;
import app.CoreApplication;

import cz.broukpytlik.core.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * \brief Pomocne informace pro hru (aktualni velikost aktivity), pomocne metody (vykresleni hrace)
 *
 */
public class GameHelper {
    /**
     * The logical width is fixed, while GAME_HEIGHT is static but not final: reloadSettings
     * overwrites it from any instance, so every reader sees the most recently loaded preference.
     */
    public static final int GAME_WIDTH = 1000;
    public static int GAME_HEIGHT = 800;
    /**
     * Shown as faint debug text at the bottom left of drawPlayerList when the Berlin variant runs
     * with CoreGame.SHOW_DEBUG_INFO set.
     */
    public static String testScoreMessage = "";

    /**
     * Icons start as null. createPlayerIcon reads the Berlin or Seattle masks, drawGameSelection
     * attaches the project and Android icons to list rows, and the top bar draws the Wi-Fi and
     * Bluetooth icons. A null mask makes createPlayerIcon fail into its catch block and return
     * null.
     */
    public Bitmap
            icon_android, icon_android_r, icon_wifi, icon_bluetooth, icon_pacman, icon_berlin, icon_berlin_fill, icon_berlin_farb, icon_berlin_cntr, icon_seattle_alien, icon_seattle_alien_fill, icon_seattle_alien_eyes;

    /**
     * Logical game size. getGameSize returns this same object, so anyone holding it sees the
     * values that reloadSettings writes later. Its y value also divides several outline widths,
     * which keeps borders proportional to the configured game height.
     */
    private PointF gameSize = new PointF();
    public boolean enableFullscreen = false;
    /**
     * Scratch 4x5 color matrix in ColorMatrix row order. updateColorTransform writes only the
     * diagonal entries 0, 6, 12 and 18, which scale red, green, blue and alpha.
     */
    private float[] colorTransform = {0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Shared by createPlayerIcon and by drawPlayer when it draws the cached icon bitmap.
     */
    private Paint paint = new Paint();
    /**
     * Each ColorMatrix row computes one output channel as a weighted sum of the inputs, plus the
     * last column as an offset. Adding 255 to red, green and blue saturates them, so every pixel
     * turns white while its alpha is kept; a pixel (10, 20, 30, 128) becomes (255, 255, 255, 128).
     */
    private static final float[] FILTER_WHITE = {
            1, 0, 0, 0, 255,
            0, 1, 0, 0, 255,
            0, 0, 1, 0, 255,
            0, 0, 0, 1, 0};
    /**
     * Keeps red, blue and alpha and forces green to 255, which tints icons drawn through it green.
     */
    private static final float[] FILTER_GREEN = {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 255,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0};
    /**
     * Keeps red and alpha, adds 85 to green and forces blue to 255.
     */
    private static final float[] FILTER_BLUE = {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 85,
            0, 0, 1, 0, 255,
            0, 0, 0, 1, 0};
    /**
     * The filters are built once from the matrices above and picked by the flags argument of
     * UIHelper.drawBmpInRect.
     */
    public ColorMatrixColorFilter
            matrixFilterGreen = new ColorMatrixColorFilter(FILTER_GREEN),
            matrixFilterBlue = new ColorMatrixColorFilter(FILTER_BLUE),
            matrixFilterWhite = new ColorMatrixColorFilter(FILTER_WHITE);


    public Bitmap[] icon_game_level = null;
    public Bitmap[] icon_battery_level = null;


    /**
     * The default height depends on the game variant. The checks run in order, so a later matching
     * variant overrides an earlier one, and a stored "game_height" preference replaces the default
     * entirely.
     */
    private int retrieveGameHeight() {
        int defaultHeight = 777;
        if (CoreGame.isNeon()) defaultHeight = 800;
        if (CoreGame.isSeattle()) defaultHeight = 675;
        if (CoreGame.isBerlin()) defaultHeight = 675;
        return CoreApplication.instance().getPreferenceNumber("game_height", defaultHeight);
    }

    public PointF getGameSize() {
        return gameSize;
    }

    /**
     * Re-reads preferences. It updates the static GAME_HEIGHT and gameSize together, so the two
     * agree after this call. The NEON_CONTROL application always forces fullscreen and ignores
     * "game_fullscreen"; every other type reads that preference with false as the default.
     */
    public void reloadSettings() {
        GAME_HEIGHT = retrieveGameHeight();
        gameSize.set(new PointF(GameHelper.GAME_WIDTH, GameHelper.GAME_HEIGHT));
        if (CoreGame.getApplicationType() == ControlHandler.ApplicationType.NEON_CONTROL) {
            enableFullscreen = true;
        } else {
            enableFullscreen = CoreApplication.instance().getPreferenceBoolean("game_fullscreen", false);
        }
    }


    //region PACMAN
    public int getPacmanColor(int playerIndex, int type, float health) {
        // Returns a player's color for one part of the pacman: type 1 is the body, 2 the eye and 3
        // the outline, matching how drawPacmanLayer calls it. health shifts the channels. For
        // player 1, type 1, health 0 gives ARGB (255, 255, 255, 0) and health 5 gives (255, 195,
        // 255, 40). Each player case ends in break when the type is not 1 to 3.
        switch (playerIndex) {
            case 1:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, 255 - (int) (health * 12), 255, (int) (health * 8));
                    case 2:
                        return Color.BLUE;
                    case 3:
                        return Color.BLACK;
                }
                break;
            case 2:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, (int) (180 - health * 8), (int) (health * 8), (int) (210 - health * 8));
                    case 2:
                        return Color.argb(0xff, 0, (int) (120 + health * 8), 0);
                    case 3:
                        return Color.YELLOW;
                }
                break;
            case 3:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, (int) (100 + health * 8), (int) (255 - health * 8), (int) (255 - health * 8));
                    case 2:
                        return Color.argb(0xff, (int) (160 + health * 6), 0, 0);
                    case 3:
                        return Color.BLACK;
                }
                break;
            case 4:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, (int) (255 - health * 7), (int) (170 + health * 8), 0);
                    case 2:
                        return Color.argb(0xff, (int) (130 - health * 8), (int) (health * 8), (int) (120 + health * 8));
                    case 3:
                        return Color.BLACK;
                }
                break;
            case 5:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, (int) (44 + health * 8), (int) (44 + health * 8), (int) (255 - health * 8));
                    case 2:
                        return Color.argb(0xff, (int) (255 - 7 * health), (int) (220 + health * 8), 128);
                    case 3:
                        return 0xff00a0ff;
                }
                break;
            case 6:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, (int) (64 + health * 8), (int) (255 - health * 8), (int) (64 - health * 8));
                    case 2:
                        return Color.RED;
                    case 3:
                        return Color.BLACK;
                }
                break;
            case 7:
                switch (type) {
                    case 1:
                        return Color.argb(0xff, (int) (255 - health * 8), (int) (64 - health * 8), (int) (64 - health * 8));
                    case 2:
                        return Color.GREEN;
                    case 3:
                        return Color.BLACK;
                }
                break;
            default:
                break;
        }
        // Player indices outside 1 to 7, and unknown types for a known player, land here: white
        // body, blue eye, black outline, and black for any other type.
        switch (type) {
            case 1:
                return Color.WHITE;
            case 2:
                return Color.BLUE;
            case 3:
                return Color.BLACK;
        }
        return Color.BLACK;
    }

    /**
     * Writes the channel values of color onto the diagonal of colorTransform, then loads the whole
     * array into colorMatrix with set, which replaces all twenty entries.
     */
    private void updateColorTransform(int color, ColorMatrix colorMatrix) {
        colorTransform[0] = Color.red(color);
        colorTransform[6] = Color.green(color);
        colorTransform[12] = Color.blue(color);
        colorTransform[18] = Color.alpha(color);
        colorMatrix.setSaturation(0.0f);
        colorMatrix.set(colorTransform);
    }


    /**
     * Builds a new ARGB_8888 bitmap the size of the fill mask and paints it from up to three masks
     * in order. Any non-zero fill pixel takes the body color, any non-zero second-mask pixel takes
     * the eye color, and any non-zero contour pixel becomes black, so later layers win where they
     * overlap. Seattle uses the alien fill and eyes with no contour; every other case uses the
     * three Berlin masks. Colors come from getPacmanColor with health 0. Any exception, such as a
     * null mask, is logged and null is returned.
     */
    public Bitmap createPlayerIcon(int colorIds) {
        try {
            Bitmap bmpFill = null, bmpFarb = null, bmpCntr = null;
            if (CoreGame.isSeattle()) {
                bmpFill = icon_seattle_alien_fill;
                bmpFarb = icon_seattle_alien_eyes;
                bmpCntr = null;
            } else {
                bmpFill = icon_berlin_fill;
                bmpFarb = icon_berlin_farb;
                bmpCntr = icon_berlin_cntr;
            }

            // The output takes the fill mask's size, and the other masks are read with the same
            // width and height. They must be at least that large, or getPixels throws and the
            // catch returns null.
            int w = bmpFill.getWidth();
            int h = bmpFill.getHeight();

            Rect rDest = new Rect(0, 0, w, h);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            if (colorIds == 0) {
                CoreApplication.logMsg("0");
            }
            int colorFill = getPacmanColor(colorIds, 1, 0);
            int colorFarb = getPacmanColor(colorIds, 2, 0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colorFarb);
            canvas.drawRect(0, (int) (h * 0.6f), w / 2, h, paint);
            final String msg = String.format(Locale.ENGLISH, "GameHelper.updatePlayerIcon() colorIds=%d", colorIds);
            CoreApplication.logMsg(msg, true);

            // Only the value 0, a fully transparent black pixel, counts as empty in the masks. Any
            // other pixel, even one with zero alpha but some color bits set, is painted.
            int pixels[] = new int[w * h];
            int pixelsContour[] = new int[w * h];
            int pixelsFarbe[] = new int[w * h];
            bmpFill.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = pixels[i] != 0 ? colorFill : 0;
            }
            if (bmpFarb != null) {
                bmpFarb.getPixels(pixelsFarbe, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++) {
                    if (pixelsFarbe[i] != 0) pixels[i] = colorFarb;
                }
            }
            if (bmpCntr != null) {
                bmpCntr.getPixels(pixelsContour, 0, w, 0, 0, w, h);
                for (int i = 0; i < pixels.length; i++) {
                    if (pixelsContour[i] != 0) pixels[i] = Color.BLACK;
                }
            }
            // setPixels writes the whole bitmap from the array, using w as the row stride.
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            return bitmap;
        } catch (Exception ex) {
            String msg = String.format(Locale.ENGLISH, "GameHelper.updatePlayerIcon() %s", ex.getMessage());
            CoreApplication.logMsg(msg, true);
        }
        return null;
    }

    /**
     * Neon players get a vector pacman facing direction 180 with mouth phase 0.2 and health 0.
     * Seattle and Berlin players get their icon bitmap scaled into rectPac. The icon is created on
     * first use and stored on the PlayerInfo, so it is built once per player; a null result is
     * retried on the next draw.
     */
    public void drawPlayer(Canvas canvas, RectF rectPac, final PlayerInfo playerInfo) {
        // Pacman
        if (playerInfo.isNeon()) {
            drawPacman(canvas, rectPac, playerInfo.getPlayerColor(), 180, 0, 0.2f);
        }
        // Emulated Seattle Alien
        if (playerInfo.isSeattle() || playerInfo.isBerlin()) {
            if (playerInfo.getPlayerIcon() == null) {
                CoreApplication.logMsg("playerInfo.getPlayerIcon()==null");
                Bitmap bmp = createPlayerIcon(playerInfo.getPlayerColor());
                playerInfo.setPlayerIcon(bmp);
            }
            if (playerInfo.getPlayerIcon() != null) {
                canvas.drawBitmap(playerInfo.getPlayerIcon(), null, rectPac, paint);
            }
        }
    }

    /**
     * The pacman paints keep the style set in the constructor. drawPacmanLayer only changes their
     * colors and the outline stroke width on each call.
     */
    private Paint mPacBody = new Paint();
    private Paint mPacOutline;
    private Paint mPacEye;

    /**
     * Calling reloadSettings here means gameSize and GAME_HEIGHT hold the preference values as
     * soon as the helper exists.
     */
    public GameHelper() {
        mPacBody.setStyle(Paint.Style.FILL);

        mPacOutline = new Paint();
        mPacOutline.setStyle(Paint.Style.STROKE);
        mPacOutline.setStrokeCap(Paint.Cap.ROUND);

        mPacEye = new Paint();
        mPacEye.setStyle(Paint.Style.FILL);

        reloadSettings();
    }


    // Part: Pacman

    private void drawPacman(Canvas c, RectF rect, int playerIndex, float fDirection, float drunk, float phase) {
        // Draws the full object, layer 0, in the player's colors.
        drawPacmanLayer(c, rect, playerIndex, 0, fDirection, drunk, phase);
    }

    // Draws the given layer of a pacman object into the rect.
    // Layer 0 is the normal, full object.
    // Layer 1 is just the body
    // Layer 2 is just the eye
    // Layer 3 is the outline
    public void drawPacmanLayer(Canvas canvas, RectF rect,
                                int playerIndex, int layer, float direction, float drunk, float phase) {
        // Layer 0 takes its colors from getPacmanColor with drunk as the health argument, so drunk
        // tints the body. Layers 1 to 3 paint only their own part, in white. Any other layer
        // returns before drawing anything.
        switch (layer) {
            case 0: // Normal
                mPacBody.setColor(getPacmanColor(playerIndex, 1, drunk));
                mPacEye.setColor(getPacmanColor(playerIndex, 2, drunk));
                mPacOutline.setColor(getPacmanColor(playerIndex, 3, drunk));
                break;
            case 1: // Just background
                mPacBody.setColor(Color.WHITE);
                break;
            case 2: // Just the eye
                mPacEye.setColor(Color.WHITE);
                break;
            case 3: // Just the outline
                mPacOutline.setColor(Color.WHITE);
                break;
            default:
                return;
        }

        // The outline width is 3% of the rect height, so a 100-pixel pacman gets a 3-pixel stroke.
        final float outlineWidth = rect.height() * 0.03f;
        mPacOutline.setStrokeWidth(outlineWidth);

        // Mouth geometry in degrees; Canvas angles run clockwise from the positive x axis. For
        // phase 0.2 and direction 180: angle = 7.6, start = -172.4, sweep = 172.4. The two body
        // arcs cover 2 * sweep = 344.8 degrees, leaving a mouth gap of 2 * angle = 15.2 degrees
        // centred on 180, so the mouth opens to the left.
        double angle = Math.abs(33 * phase) + 1;
        float mStartAngle = (float) (angle - direction);
        float mSweepAngle = 180 - (float) angle;


        // w, the smaller side, sizes the eye offset. wX and wY are the half sides, so the mouth
        // points land on the ellipse inscribed in rect.
        float w = Math.min(rect.width(), rect.height());
        float wX = rect.width() / 2.0f;
        float wY = rect.height() / 2.0f;

        // Eyes
        float eyedir = 90;
        // eyedir is fixed at 90, so the eye always sits w / 3 above the centre, whatever the
        // direction.
        double eyeang = (-eyedir) * Math.PI / 180.0;
        float ex = rect.centerX() + (float) (w / 3.0f * Math.cos(eyeang));
        float ey = rect.centerY() + (float) (w / 3.0f * Math.sin(eyeang));

        Path pbody = new Path();
        Path pout = new Path();

        // The point where one bottom line meets the other
        double ang = (-direction) * Math.PI / 180.0;
        // Start of the body polygon: the point on the ellipse opposite the mouth. With direction
        // 180 the angle is -pi, its cosine is -1, and dx becomes centerX + wX, the right edge.
        float dx = rect.centerX() - (float) Math.cos(ang) * wX;
        float dy = rect.centerY() - (float) Math.sin(ang) * wY;

        // The mouth vertex lies half a radius behind the centre on the same axis, so the mouth
        // wedge reaches past the middle of the body.
        float cx = rect.centerX() - wX * 0.5f * (float) (Math.cos(ang));
        float cy = rect.centerY() - wY * 0.5f * (float) (Math.sin(ang));

        // pbody runs from the back point to the upper mouth corner, the vertex and the lower mouth
        // corner. Filled, it covers the area between the chords of the two arcs, which the arcs
        // leave empty. pout is the open outline of the mouth.
        pbody.moveTo(dx, dy);

        ang = (mStartAngle) * Math.PI / 180.0;
        dx = rect.centerX() + (float) Math.cos(ang) * wX;
        dy = rect.centerY() + (float) Math.sin(ang) * wY;

        pbody.lineTo(dx, dy);
        pout.moveTo(dx, dy);

        pbody.lineTo(cx, cy);
        pout.lineTo(cx, cy);

        ang = (mStartAngle + mSweepAngle * 2.0f) * Math.PI / 180.0;
        dx = rect.centerX() + (float) Math.cos(ang) * wX;
        dy = rect.centerY() + (float) Math.sin(ang) * wY;

        pbody.lineTo(dx, dy);
        pout.lineTo(dx, dy);

        if (layer == 0 || layer == 1) { // body
            // Two arcs without centre, each one degree longer than sweep, overlap so no seam shows
            // between them. A filled arc without centre fills only the segment between the arc and
            // its chord, and the polygon completes the rest.
            canvas.drawArc(rect, mStartAngle, mSweepAngle + 1.0f, false, mPacBody);
            canvas.drawArc(rect, mStartAngle + mSweepAngle - 1.0f, mSweepAngle + 1.0f, false, mPacBody);
            canvas.drawPath(pbody, mPacBody);
        }

        // The eye radius is an eighth of the rect height. The eye is drawn filled for layers 0 and
        // 2 and stroked for layers 0 and 3.
        final float eye_radius = rect.height() / 8.0f;
        if (layer == 0 || layer == 2) { // eye
            canvas.drawCircle(ex, ey, eye_radius, mPacEye);
        }

        if (layer == 0 || layer == 3) { // outline
            // The outline arc covers the same 2 * sweep degrees as the body, and pout adds the two
            // mouth edges.
            canvas.drawArc(rect, mStartAngle, 2.0f * mSweepAngle, false, mPacOutline);
            canvas.drawPath(pout, mPacOutline);
            canvas.drawCircle(ex, ey, eye_radius, mPacOutline);
        }
    }
    //endregion


    //region UIHelper
    private int getBarColor(int iLevel) {
        // Color for each of the six stripe levels drawn by drawGameController. Level 5 and any
        // unlisted level give blue.
        switch (iLevel) {
            case 0:
                return Color.BLACK;
            case 1:
                return Color.RED;
            case 2:
                return 0xff00ff40;
            case 3:
                return Color.CYAN;
            case 4:
                return Color.MAGENTA;
            case 5:
            default:
                return Color.BLUE;
        }
    }

    /**
     * Gray ramp for levels 0 to 4: shade = level * 255 / 4, truncated, is written into red, green
     * and blue with full alpha. Level 2 gives 127, i.e. 0xff7f7f7f; level 4 gives 0xffffffff.
     */
    public int getBarShade(int iLevel) {
        int shade = (int) (iLevel * 255.0 / 4.0);
        return (shade << 16) + (shade << 8) + (shade << 0) + (0xff << 24);
    }

    /**
     * Creates the client-side helper. Its serverView is false, which switches the top bar, list
     * and controller texts to their client variants.
     */
    public UIHelper createUIHelper() {
        return new UIHelper(false);
    }

    /**
     * Returns false when CoreGame has no game state yet.
     */
    public static boolean isGameRunning() {
        GameState gameState = CoreGame.state();
        if (gameState != null) return gameState.isGameRunning();
        return false;
    }

    /**
     * Inner, non-static class, so it reads the outer helper's icons, filters and gameSize
     * directly. Scratch rects and paints are reused by every call, which means each method changes
     * shared state as it draws.
     */
    public class UIHelper {

        /**
         * One row of the selection list. A null title makes a spacer whose height is twice
         * vertMargin. A non-zero frameColor outlines the row, which marks the selection.
         * pointColor draws a coloured dot before the title and suppresses the icon. id keys the
         * row's rect in listRectMap. newColumn forces a column break, arrows draws a direction
         * pad, and alignBottom pins the row to the bottom of the control area.
         */
        public class SelectionListItem {
            String title = null;
            public String id = null;
            int titleColor = 0;
            boolean alignBottom = false;
            int frameColor = 0;
            int pointColor;
            float vertMargin = 0.0f;
            float rejectedProgress = 0.0f;
            int rejectedColor = 0;
            boolean newColumn = false;
            boolean arrows = false;
            boolean arrowActive = false;
            Controller controller = null;
            Bitmap icon;
        }

        /**
         * drawGameTitle uses LIGHT_BLUE, or LIGHT_TYRKYS for Berlin, as the outer border of the
         * game title.
         */
        public static final int LIGHT_BLUE = 0xff00a0ff;
        public static final int LIGHT_MAGENTA = 0xff8040e0;
        public static final int LIGHT_TYRKYS = 0xff00e0a0;


        //region UI specifikace

        // ===============Pomocne proměnne===============================================================
        private RectF rectSmaller, textRect;
        /**
         * In drawBmpInRect this is the fitted target of the bitmap. Because it is reused, after
         * any call it holds the target of the last bitmap drawn.
         */
        RectF rectInside;
        /**
         * Overwritten by every text measurement, including each drawBigText call. Code that reads
         * textBounds after drawing text gets the bounds of the string drawn last.
         */
        private Rect textBounds = new Rect();
        private Paint mPaintFill, mPaintLine;
        Paint mPaintText, mPaintRejected;
        public Paint paintBold;


        // ===============Predpocitane konstanty===============================================================
        private RectF rOriginal;        // Puvodní obrazovka
        /**
         * All layout rects are created or reassigned in sizeChanged. The In variants are inset by
         * the layout margins, while the plain ones are touch areas widened by getBorderRect.
         */
        private RectF rBarOuter, rIconWifiIn, rIconBlueIn, rIconDrei;
        RectF rBar, rIconDreiIn, rRightBarIn;
        public RectF rIconWifi, rIconBlue, rRightBar;
        private RectF rRightTop;
        public RectF rControl, rControlIn, rArrows, rArrowsIn, rControlPad, rControlPadIn;
        /**
         * Maps a row id to its screen rect from the most recent drawSelectionList.
         * processListTouch hit-tests against it, so a touch refers to what was last drawn.
         */
        Map<String, Rect> listRectMap;
        private final List<SelectionListItem> selectionListItems = new LinkedList<>();
        /**
         * listStartCol is the first column shown, listColCount is how many columns fit on screen,
         * and listTotalCols is how many columns the last layout produced. listScroll moves
         * listStartCol within these bounds.
         */
        private int listStartCol = 0;
        private int listColCount = 2;
        private int listTotalCols = listColCount + 1;

        /**
         * Filled by the constructor with twenty random strings in MAC address form.
         */
        private String[] macs = new String[20];

        // -------------------------- NEON ----------------------------------
        public RectF rectLives = new RectF();
        public RectF rectLivesTouch = new RectF();
        public RectF rectTopCommand = new RectF();
        /**
         * Controller whose buttons drawSelectionList shows for arrows rows.
         */
        public Controller polygonModeArrows = new Controller();

        // ===============Game info z ustredny===============================================================
        public PlayerInfo getPlayerInfo() { return playerInfo; }
        public void setPlayerInfo(PlayerInfo playerInfo) { this.playerInfo = playerInfo; }
        /**
         * serverView is fixed at construction. serverLocalPlayer and serverGamePlayers decide the
         * single, wait and start texts and whether the game-over overlay appears.
         */
        final boolean serverView;
        boolean serverLocalPlayer = true;
        int serverGamePlayers = 0;
        private PlayerInfo playerInfo = null;
        /**
         * Id of the selected list row: a device id from getIdString, or one of "local",
         * "game-settings", "home-button-reversed" and "game-exit". While it is null, the next
         * device listed becomes selected.
         */
        public String mSelectedDeviceAddr = null;

        // ===============Parametry layoutu===============================================================
        float densityRatio = 1;
        /**
         * Margins derived from the screen size in sizeChanged. They also serve as the corner radii
         * of every rounded rect.
         */
        public float layoutMarginX = 0;          // Horizontalni a vertikalni margin, vychazi zarizeni a orientace
        float layoutMarginY = 0;
        /**
         * Width of one top-bar field and the number of fields across the screen. layoutT is the
         * top bar height; layoutL and layoutR are its horizontal limits.
         */
        private float layoutFieldWidth = 0;
        private int layoutFieldCount = 4;
        private float layoutT = 0, layoutL = 0, layoutR = 0;

        /**
         * mediumWH is the geometric mean of width and height, scaled down on small screens.
         * textWHFactor = min(mediumWH / height, 1) scales several text sizes.
         */
        float mediumWH = 1, textWHFactor = 1, marginT = 0;

        /**
         * Set by sizeChanged so that the next drawGameTitle refits the title to the new width.
         */
        private boolean recalculateScoreZoomFactor = false;

        /**
         * Reused for each life icon in drawGameController.
         */
        private RectF rectPac = new RectF();

        /**
         * Title scale found by drawGameTitle. drawPlayerList multiplies its own text sizes by it.
         */
        float scoreZoomFactor = 1, scoreLineStep = 1;

        /**
         * Device whose id matches mSelectedDeviceAddr. It is updated while the list is built and
         * by processListTouch.
         */
        public RemoteDevice selectedRemoteDevice = null;
        public boolean isSinglePlayer = false;


        /**
         * Scratch rects for the game-over background and the list row icons, reused on every call
         * instead of allocating new ones.
         */
        private RectF rWhole = new RectF();
        private RectF selectionListItemIconRect = new RectF();
        //endregion //endregion UI specifikace


        UIHelper(boolean serverSide) {
            // Sets up the paints: plain fill, plain stroke, antialiased text, the stroke for
            // rejected rows, and the bold paint that drawBigText both strokes and fills. Layout
            // rects such as rControl stay null until sizeChanged runs.
            serverView = serverSide;

            mPaintFill = new Paint();
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintLine = new Paint();
            mPaintLine.setStyle(Paint.Style.STROKE);


            mPaintText = new Paint();
            mPaintText.setStyle(Paint.Style.FILL);
            mPaintText.setAntiAlias(true);

            mPaintRejected = new Paint();
            mPaintRejected.setStyle(Paint.Style.STROKE);
            mPaintRejected.setAntiAlias(true);

            paintBold = new Paint();
            paintBold.setStyle(Paint.Style.FILL_AND_STROKE);
            paintBold.setStrokeCap(Paint.Cap.ROUND);
            paintBold.setTypeface(Typeface.create("Arial", Typeface.BOLD));
            paintBold.setAntiAlias(true);
            rectSmaller = new RectF();
            rectInside = new RectF();
            textRect = new RectF();

            listRectMap = new HashMap<>();

            byte[] mac = new byte[6];
            // Each string is six random bytes printed with %02x. A Byte argument prints as two hex
            // digits even when negative, e.g. -1 as ff.
            for (int i = 0; i < macs.length; i++) {
                CoreApplication.rand.nextBytes(mac);
                int pos = 0;
                macs[i] = String.format(Locale.ENGLISH, "%02x:%02x:%02x:%02x:%02x:%02x",
                        mac[pos++], mac[pos++], mac[pos++], mac[pos++], mac[pos++], mac[pos++]
                );

            }
        }

        /**
         * Draws a black rounded frame over r, then the bitmap inside it. The bitmap is inset by
         * the margins, scaled to keep its aspect ratio and centred on r. Example: r is 100 x 60
         * with margins 10 x 5, so the inset is 80 x 50, ratio 1.6. A 200 x 100 bitmap has ratio 2,
         * which is wider, so its height becomes 80 / 2 = 40, centred vertically.
         */
        void drawBmpInRect(Canvas canvas0, Bitmap b, RectF r, int flags) {
            mPaintFill.setAlpha(0xFF);
            mPaintFill.setColor(Color.BLACK);
            canvas0.drawRoundRect(r, layoutMarginX, layoutMarginY, mPaintFill);

            rectSmaller.left = r.left + layoutMarginX;
            rectSmaller.top = r.top + layoutMarginY;
            rectSmaller.right = r.right - layoutMarginX;
            rectSmaller.bottom = r.bottom - layoutMarginY;
            // A null or empty bitmap leaves only the black frame, and this also keeps a zero
            // height out of the ratio division. selectionDrawTopBar relies on this to paint an
            // empty field.
            if (b == null || b.getWidth() == 0 || b.getHeight() == 0) return;

            rectInside.left = rectSmaller.left;
            rectInside.top = rectSmaller.top;
            rectInside.right = rectSmaller.right;
            rectInside.bottom = rectSmaller.bottom;

            float bitmapRatio = (float) b.getWidth() / b.getHeight();
            float paintRatio = rectInside.width() / rectInside.height();

            if (bitmapRatio > paintRatio) {
                // Resize Y
                float border = rectInside.width() / bitmapRatio / 2;
                rectInside.top = r.centerY() - border;
                rectInside.bottom = r.centerY() + border;
            } else {
                float border = rectInside.height() * bitmapRatio / 2;
                rectInside.left = r.centerX() - border;
                rectInside.right = r.centerX() + border;
            }
            if (b != null) {
                // flags choose alpha and tint: 0 and unknown values give dim white, 1 dim green, 2
                // full green, 3 full blue, and 4 nearly transparent white.
                switch (flags) {
                    case 1: // Zapnuto
                        mPaintFill.setAlpha(0x50);
                        mPaintFill.setColorFilter(matrixFilterGreen);
                        break;
                    case 2: // Aktivní
                        mPaintFill.setAlpha(0xFF);
                        mPaintFill.setColorFilter(matrixFilterGreen);
                        break;
                    case 3: // Aktivní, modře
                        mPaintFill.setAlpha(0xFF);
                        mPaintFill.setColorFilter(matrixFilterBlue);
                        break;
                    case 4: // Adaptér chybí
                        mPaintFill.setAlpha(0x10);
                        mPaintFill.setColorFilter(matrixFilterWhite);
                        break;
                    case 0: // Vypnuto
                    default:
                        mPaintFill.setAlpha(0x50);
                        mPaintFill.setColorFilter(matrixFilterWhite);
                        break;
                }
                canvas0.drawBitmap(b, null, rectInside, mPaintFill);
                // Alpha and filter are reset because mPaintFill also fills plain shapes elsewhere.
                mPaintFill.setAlpha(0xFF);
                mPaintFill.setColorFilter(null);
            }
        }

        /**
         * Recomputes the whole layout for an sx x sy canvas. Example, 1920 x 1080 at density 2:
         * mediumWH = sqrt(2073600) = 1440, which is 800 or more, so there are 5 fields. Field
         * width = 1440 / (5 * 1.07 + 0.07) = 265.7, marginX = 18.6, marginY = 1440 / 4.35 * 0.07 *
         * 1.3 = 30.1. Landscape then sets the top bar height to 8 * 30.1 = 241.
         */
        public void sizeChanged(float sx, float sy) {
            float borderRatio = 0.07f;
            float borderVertRatio = 1.3f;
            rOriginal = new RectF(0, 0, sx, sy);
            mediumWH = (float) Math.sqrt(sx * sy);
            float screenDensity = CoreActivity.screenDensity;
            densityRatio = screenDensity;
            // Smaller screens shrink mediumWH and densityRatio together: by 0.6 below 500 and by
            // 0.75 below 800. Larger screens get 5 fields, or 6 at a density above 2.
            if (mediumWH < 500) {
                mediumWH *= 0.6f;
                densityRatio = screenDensity * 0.6f;
            } else if (mediumWH < 800) {
                mediumWH *= 0.75f;
                densityRatio = screenDensity * 0.75f;
            } else {
                layoutFieldCount = 5;
                if (screenDensity > 2) layoutFieldCount = 6;
            }
            textWHFactor = Math.min(mediumWH / sy, 1);
            layoutFieldWidth = mediumWH / (layoutFieldCount * (borderRatio + 1) + borderRatio);
            layoutMarginX = layoutFieldWidth * borderRatio;
            float densityBorderFactorY = 1;
            // On dense screens the vertical margin is divided by densityRatio / 1.7, but by no
            // less than 1. The portrait layoutT multiplies by the same factor, so only the
            // landscape bar height shrinks with it.
            if (densityRatio > 2) densityBorderFactorY = Math.max(1, densityRatio / 1.7f);
            layoutMarginY = mediumWH / ((1 + borderRatio) * 4 + borderRatio) * borderRatio * borderVertRatio / densityBorderFactorY;
            layoutL = 0;
            layoutR = sx;
            layoutT = layoutMarginY * 7 * densityBorderFactorY;
            if (!serverView && playerInfo != null) {
                playerInfo.isGameConnected();
            }
            // Landscape gives the top bar 8 margins of height, or 6 when polygon draw mode is on.
            // Screens with mediumWH below 800 add 2 more.
            if (sx > sy) {
                layoutT = layoutMarginY * 8;
                if (isPolygonDrawModeEnabled()) layoutT = layoutMarginY * 6;
            }
            if (mediumWH < 800) layoutT += layoutMarginY * 2;

            // rBarOuter is the full-width top band, and fields are cut from it by index. Fields 0,
            // 1 and 2 count from the left, and -2 is the second field from the right, which
            // rRightBar then stretches to the right screen edge.
            rBarOuter = new RectF(layoutL, 0, layoutR, layoutT);
            rBar = new RectF(rBarOuter.left + layoutMarginX, rBarOuter.top + layoutMarginY, rBarOuter.right - layoutMarginX, rBarOuter.bottom - layoutMarginY);
            rIconWifi = getBorderRect(rBarOuter, 0, true);
            rIconBlue = getBorderRect(rBarOuter, 1, true);
            rIconDrei = getBorderRect(rBarOuter, 2, true);
            rRightBar = getBorderRect(rBarOuter, -2, true);
            rRightBar.right = layoutR;
            rIconWifiIn = getBorderRect(rBarOuter, 0, false);
            rIconBlueIn = getBorderRect(rBarOuter, 1, false);
            rIconDreiIn = getBorderRect(rBarOuter, 2, false);
            rRightBarIn = getBorderRect(rBarOuter, -2, false);
            rRightBarIn.right = layoutR - layoutMarginX;
            // The third field is narrowed by 0.6 of a field width.
            rIconDrei.right -= layoutFieldWidth * 0.6f;
            rIconDreiIn.right -= layoutFieldWidth * 0.6f;
            // rRightTop starts right of rBar. It only gets a positive width once rBar is narrowed
            // at the end of this method.
            rRightTop = new RectF(rBar.right + layoutMarginX, rBar.top, sx - layoutMarginX, rBar.bottom);
            // The control area starts one margin above the bar bottom, so its inset rect begins at
            // layoutT.
            rControl = new RectF(layoutL, layoutT - layoutMarginY, layoutR, sy);
            rControlIn = new RectF(rControl.left + layoutMarginX, rControl.top + layoutMarginY, rControl.right - layoutMarginX, rControl.bottom - layoutMarginY);
            float arrowsWidth = rControlIn.width();
            if (playerInfo != null && playerInfo.isSeattle()) {
                // Seattle ma vedle sipek jeste ovladaci pad
                arrowsWidth *= 0.8f;
                // Seattle splits the control area 80 : 20 between the arrow pad and a two-function
                // pad. Other variants use the whole area for arrows and leave the pad rects null.
                rArrows = new RectF(rControl.left, rControl.top, rControl.left + arrowsWidth, rControl.bottom);
                rArrowsIn = new RectF(rArrows.left + layoutMarginX, rArrows.top + layoutMarginY, rArrows.right - layoutMarginX, rArrows.bottom - layoutMarginY);
                rControlPad = new RectF(rControl.left + arrowsWidth, rControl.top, rControl.right, rControl.bottom);
                rControlPadIn = new RectF(rControlPad.left, rControlPad.top + layoutMarginY, rControlPad.right - layoutMarginX, rControlPad.bottom - layoutMarginY);
            } else {
                rArrows = rControl;
                rArrowsIn = rControlIn;
                rControlPad = null;
                rControlPadIn = null;
            }
            // While a game is in progress the bar stops 7 margins from the right edge. That leaves
            // rRightTop 5 margins wide for the Neon stats and the health gauge.
            if (playerInfo != null && !playerInfo.isGameOver()) {
                rBar.right = sx - layoutMarginX * 7;
                rRightTop.left = rBar.right + layoutMarginX;
            }
            recalculateScoreZoomFactor = true;
        }

        /**
         * Appends a row and returns it, so callers can set the icon or the rejection fields
         * afterwards.
         */
        protected SelectionListItem addSelectionListItem(String title, String address, int titleColor, int frameColor, int pointColor, float vertMargin) {
            SelectionListItem i = new SelectionListItem();
            i.title = title;
            i.id = address;
            i.titleColor = titleColor;
            i.frameColor = frameColor;
            i.pointColor = pointColor;
            i.vertMargin = vertMargin;
            selectionListItems.add(i);
            return i;
        }

        void addSelectionSeparator() {
            // A spacer row. Its title is null, so its height is 2 * vertMargin, which is one
            // layoutMarginY.
            addSelectionListItem(null, null, 0, 0, 0, layoutMarginY / 2.0f);
        }

        /**
         * A row with no title that only forces the rows after it into a new column.
         */
        void addSelectionNewColumn() {
            SelectionListItem i = new SelectionListItem();
            i.newColumn = true;
            selectionListItems.add(i);
        }

        /**
         * An arrows row draws polygonModeArrows; arrowActive chooses green or gray triangles.
         */
        void addSelectionArrows(String address, float vertMargin, boolean arrowActive) {
            SelectionListItem i = new SelectionListItem();
            i.id = address;
            i.vertMargin = vertMargin;
            i.arrows = true;
            i.arrowActive = arrowActive;
            i.controller = polygonModeArrows;
            selectionListItems.add(i);
        }

        public void clearSelectionList() {
            selectionListItems.clear();
        }


        /**
         * Only -1 and +1 move the view, and they keep listStartCol between 0 and listTotalCols -
         * listColCount. With 4 columns and 2 visible, listStartCol ranges from 0 to 2. A move
         * plays tone 96. A blocked move plays tone 41, but only when the list has more columns
         * than fit.
         */
        public void listScroll(int deltax) {
            if (deltax == -1 && listStartCol > 0) {
                listStartCol--;
                CoreApplication.playTone(96, 60);
            } else if (deltax == +1 && listStartCol < listTotalCols - listColCount) {
                listStartCol++;
                CoreApplication.playTone(96, 60);
            } else {
                if (listTotalCols > listColCount)
                    CoreApplication.playTone(41, 60);
            }
        }

        /**
         * Draws text centred on (x, y) in up to three passes with paintBold, whose style both
         * fills and strokes: an outer outline of width fOutOut in iColorOut2, an inner outline of
         * width fOutIn in iColorOut1, then the plain text in iColorIn. Later passes cover earlier
         * ones, so the outer width must exceed the inner one to show. A width of 0 skips that
         * pass. Subtracting the bounds' centre, measured from the baseline origin, puts the visual
         * centre of the text on (x, y).
         */
        public void drawBigText(Canvas c, String sMessage, float x, float y, float fOutIn, float fOutOut, int iColorIn, int iColorOut1, int iColorOut2) {
            paintBold.getTextBounds(sMessage, 0, sMessage.length(), textBounds);
            if (fOutOut > 0) {
                paintBold.setStrokeWidth(fOutOut);
                paintBold.setColor(iColorOut2);
                c.drawText(sMessage, x - textBounds.centerX(), y - textBounds.centerY(), paintBold);
            }
            if (fOutIn > 0) {
                paintBold.setStrokeWidth(fOutIn);
                paintBold.setColor(iColorOut1);
                c.drawText(sMessage, x - textBounds.centerX(), y - textBounds.centerY(), paintBold);
            }
            paintBold.setStrokeWidth(0);
            paintBold.setColor(iColorIn);
            c.drawText(sMessage, x - textBounds.centerX(), y - textBounds.centerY(), paintBold);
        }

        /**
         * Returns a new rect for field iArea of a bar. Non-negative indexes count from the left;
         * negative ones count from the right, with -1 as the last field. Example with field width
         * 265.7 and margins 18.6 x 30.1, in a bar 0 to 241 high: field 1 spans x 302.9 to 568.6
         * and y 30.1 to 210.9. For touch areas the rect widens by half a margin on each side and a
         * full margin vertically, and the edge fields reach out a further half margin.
         */
        public RectF getBorderRect(RectF rectOuter, int iArea, boolean bTouchArea) {
            RectF r = new RectF();
            if (iArea >= 0) {
                r.left = rectOuter.left + (iArea + 1) * layoutMarginX + iArea * layoutFieldWidth;
                r.top = rectOuter.top + layoutMarginY;
                r.right = r.left + layoutFieldWidth;
                r.bottom = rectOuter.bottom - layoutMarginY;
            } else {
                r.right = rectOuter.right + iArea * layoutMarginX + (iArea + 1) * layoutFieldWidth;
                r.left = r.right - layoutFieldWidth;
                r.top = rectOuter.top + layoutMarginY;
                r.bottom = rectOuter.bottom - layoutMarginY;
            }
            if (!bTouchArea) return r;
            // Rozesirit oblast dotyku
            r.left -= layoutMarginX / 2;
            r.right += layoutMarginX / 2;
            r.top -= layoutMarginY;
            r.bottom += layoutMarginY;
            // Krajni pole se rozsiri az k okraji
            if (iArea == 0) r.left -= layoutMarginX / 2;
            if ((iArea == layoutFieldCount - 1) || (iArea == -1)) r.right += layoutMarginX / 2;
            return r;
        }

        /**
         * Marks a rejected row with a cross and a frame. The colour fades from color toward red as
         * alpha drops: red gets (1 - alpha) * 254 added, while green and blue are scaled by alpha.
         * Green at alpha 0.5 gives (127, 127, 0). The cross is (1 - alpha) * 7 wide and the frame
         * (1 - alpha) * 4 + 3, so the lines thin as alpha grows.
         */
        void drawRectRejected(Canvas canvas, RectF textRect, int color, float alpha) {
            final int col = Color.argb(255,
                    (int) (Color.red(color) * alpha) + (int) ((1 - alpha) * 254),
                    (int) (Color.green(color) * alpha),
                    (int) (Color.blue(color) * alpha));
            mPaintRejected.setColor(col);
            mPaintRejected.setStrokeWidth((1 - alpha) * 7);
            canvas.drawLine(textRect.left, textRect.top, textRect.right, textRect.bottom, mPaintRejected);
            canvas.drawLine(textRect.left, textRect.bottom, textRect.right, textRect.top, mPaintRejected);
            mPaintRejected.setStrokeWidth((1 - alpha) * 4 + 3);
            canvas.drawRect(textRect, mPaintRejected);
            mPaintRejected.setStrokeWidth(0);
        }

        //#endregion =====================================================
        // Selection Screen
        //#region =====================================================


        void gameSpecificFunctions() {
        }

        /**
         * This class neither allows nor enables polygon draw mode, so sizeChanged and
         * drawGameSelection take their normal paths. gameSpecificFunctions and the polygon drawing
         * methods here draw nothing.
         */
        boolean isPolygonDrawModeAllowed() {
            return false;
        }

        boolean isPolygonDrawModeEnabled() {
            return false;
        }

        /**
         * Draws the icon fields and the status text of the selection screen. The Wi-Fi flag is 4
         * when there is no adapter; otherwise it is 0 when off, 1 when on, and for a client 2 once
         * its game is connected. Bluetooth shows 3 while
         * BluetoothConnector.bluetoothDiscoveringLEDState is set. The text appears only when some
         * radio is on, or on the server.
         */
        private void selectionDrawTopBar(Canvas canvas) {
            drawBmpInRect(canvas, null, rRightBarIn, 0);
            int iConnType = 0;
            if (!CoreApplication.getWifiConnector().adapterExists()) iConnType = 4;
            else {
                if (serverView) iConnType = CoreApplication.getWifiConnector().isEnabled() ? 1 : 0;
                else
                    iConnType = CoreApplication.getWifiConnector().isEnabled() ? (playerInfo.isGameConnected() ? 2 : 1) : 0;
            }
            drawBmpInRect(canvas, icon_wifi, rIconWifiIn, iConnType);

            if (!CoreApplication.getBluetoothConnector().adapterExists()) iConnType = 4;
            else {
                iConnType = CoreApplication.getBluetoothConnector().isEnabled() ? (BluetoothConnector.bluetoothDiscoveringLEDState ? 3 : 1) : 0;
            }
            drawBmpInRect(canvas, icon_bluetooth, rIconBlueIn, iConnType);

            boolean bWifiEnabled = CoreApplication.getWifiConnector().isEnabled();
            boolean bWifiConnected = CoreApplication.getWifiConnector().isConnected();
            boolean bBtEnabled = CoreApplication.getBluetoothConnector().isEnabled();

            // Pokud neni nic aktivni, vypnu text
            if (bWifiConnected || bWifiEnabled || bBtEnabled || serverView) {
                String s = "";
                float fFactor = 1.0f;
                float fSize = densityRatio * 33;
                int cColor = Color.GREEN;

                // Server text: single when only the local player plays, wait until there are two
                // players, and start otherwise. The wait text is drawn at 27 * 1.3 density units
                // and squeezed horizontally by 1 / 1.3.
                if (serverView) {
                    if (serverLocalPlayer && (serverGamePlayers == 1)) {
                        s = CoreGame.getString(R.string.game_single);
                        cColor = Color.LTGRAY;
                    } else {
                        if (serverGamePlayers < 2) {
                            s = CoreGame.getString(R.string.game_wait);
                            fFactor = 1.3f;
                            fSize = densityRatio * 27;
                        } else {
                            s = CoreGame.getString(R.string.game_start);
                        }
                    }
                } else {
                    // Client text is Connect, or Pair when the selected id belongs to an unpaired
                    // Bluetooth device. It turns green once the selected device can connect over
                    // Wi-Fi or Bluetooth.
                    s = CoreGame.getString(R.string.game_connect);
                    // Je-li cilove zarizeni na bluetooth nepárovane, zobrazim "Pair" a ne "Connect"
                    RemoteBluetoothDevice ri = CoreApplication.getBluetoothConnector().getRemote(mSelectedDeviceAddr);
                    if ((ri != null) && (!ri.paired)) s = CoreGame.getString(R.string.net_pair);
                    cColor = Color.GRAY;

                    RemoteDevice riWifi = CoreApplication.getWifiConnector().getRemoteDevice(mSelectedDeviceAddr);
                    if ((riWifi != null) && (riWifi.canConnect())) cColor = Color.GREEN;
                    else {
                        RemoteDevice riBT = CoreApplication.getBluetoothConnector().getRemote(mSelectedDeviceAddr);
                        if ((riBT != null) && (riBT.canConnect())) cColor = Color.GREEN;
                    }
                }
                mPaintText.setTextSize(fSize * fFactor);
                mPaintText.setTextScaleX(1 / fFactor);
                mPaintText.getTextBounds(s, 0, s.length(), textBounds);
                // If the text plus 8 margins does not fit, rRightBar and rRightBarIn grow
                // leftwards, stopping at the Wi-Fi icon's right edge. The change lasts until the
                // next sizeChanged.
                float dRightBarWith = mPaintText.measureText(s) + layoutMarginX * 8;
                if (rRightBar.width() < dRightBarWith) {
                    float newL = rRightBar.right - dRightBarWith;
                    if (newL < rIconWifi.right) newL = rIconWifi.right;
                    rRightBar.left = newL;
                    rRightBarIn.left = newL + layoutMarginX;
                }

                float x = rRightBar.centerX() - textBounds.centerX();
                float y = rRightBar.centerY() - textBounds.centerY();

                mPaintText.setColor(cColor);
                canvas.drawText(s, x, y, mPaintText);
            }
        }

        void polygonDrawModeTopBar(Canvas canvas) {
        }

        void drawPolygonModeEnableItem() {
        }

        void drawPolygonModeMenu() {
        }

        /**
         * Rebuilds the selection list from the current connector state on every call and then
         * draws it, so the rows follow the live device sets. The order is: local player (server
         * only), Wi-Fi status and devices, spacer, Bluetooth entries, the settings or home-button
         * row, unpaired Bluetooth devices, spacer, then the exit row pinned to the bottom.
         * drawSelectionList must come after the rebuild because it also refills listRectMap.
         */
        public void drawGameSelection(Canvas canvas) {
            int cx = canvas.getWidth();
            int cy = canvas.getHeight();
            canvas.drawARGB(0xff, 0x0, 0x0, 0x40);
            mPaintFill.setColor(Color.BLACK);
            canvas.drawRoundRect(rControlIn, layoutMarginX, layoutMarginY, mPaintFill);

            boolean bWifiEnabled = CoreApplication.getWifiConnector().isEnabled();
            boolean bWifiConnected = CoreApplication.getWifiConnector().isConnected();
            boolean bBtEnabled = CoreApplication.getBluetoothConnector().isEnabled();


            // In polygon draw mode the list from the previous call is drawn without being rebuilt.
            if (isPolygonDrawModeEnabled()) {
                polygonDrawModeTopBar(canvas);
                drawPolygonModeMenu();
                drawSelectionList(canvas);
                return;
            }

            selectionDrawTopBar(canvas);

            // Seznam zarizeni------------------------------------------------------------------------------------------------------------

            clearSelectionList();

            String s;

            if (serverView) {
                s = CoreGame.getString(serverLocalPlayer ? R.string.game_local_player_enabled : R.string.game_local_player_disabled);
                final String id = "local";
                // The local player row is selectable under the id "local". It shows the local
                // player's colour dot only while the local player is enabled.
                addSelectionListItem(s, id, Color.GREEN, id.equals(mSelectedDeviceAddr) ? Color.GREEN : 0, serverLocalPlayer ? playerInfo.getPlayerColorValue() : 0, layoutMarginY / 2);
                addSelectionSeparator();
            }

            if (isPolygonDrawModeAllowed()) drawPolygonModeEnableItem();


            if (!CoreGame.isSimpleControl()) {
                s = "Wi-Fi: " + CoreApplication.getWifiConnector().getStatusInfo();
                addSelectionListItem(s, null, Color.GREEN, 0, 0, 0);
            }

            if (CoreApplication.getWifiConnector().isEnabled()) {
                final Map<String, RemoteWifiDevice> remoteDevices = CoreApplication.getWifiDevices();


                // The device map is locked while it is counted and iterated.
                synchronized (remoteDevices) {
                    final int iWifiClientCount = remoteDevices.size();
                    if (CoreGame.isSimpleControl()) {
                        s = "Wi-Fi";
                        addSelectionListItem(s, null, Color.GREEN, 0, 0, 0);
                    } else {
                        s = CoreGame.getString(serverView ? R.string.net_remote_devices : R.string.net_servers) + ": ";
                        if (!serverView)
                            addSelectionListItem(s + (iWifiClientCount > 0 ? iWifiClientCount : CoreGame.getString(R.string.net_none)), null, (bWifiConnected ? Color.GREEN : (bWifiEnabled ? 0xffffff80 : Color.GRAY)), 0, 0, 0);
                    }

                    int iWifiIndex = 0;
                    // The first device listed becomes the selection when there is none, and
                    // selectedRemoteDevice follows whichever device matches the selected id.
                    for (RemoteDevice iWifi : remoteDevices.values()) {
                        if (mSelectedDeviceAddr == null) mSelectedDeviceAddr = iWifi.getIdString();
                        if (mSelectedDeviceAddr.equals(iWifi.getIdString())) selectedRemoteDevice = iWifi;

                        iWifiIndex++;

                        // Dot colours: alive is green, dead is gray, anything else is dark red.
                        // Every device is gray while Wi-Fi is not connected.
                        int cColor;
                        if (iWifi.isAlive())
                            cColor = Color.GREEN;
                        else if (iWifi.isDead())
                            cColor = Color.GRAY;
                        else cColor = 0xff800000;
                        if (!bWifiConnected) cColor = Color.GRAY;

                        s = iWifi.getInfoString();
                        final String id = iWifi.getIdString();

                        boolean isSelected = id.equals(mSelectedDeviceAddr);
                        PlayerInfo p = iWifi.getPlayer();
                        // The player colour dot appears only on the server, and only for connected
                        // devices that have a player. In that case the project icon stays hidden,
                        // because drawSelectionList draws icons only for rows without a dot.
                        SelectionListItem i = addSelectionListItem(s, id, cColor, (isSelected ? Color.GREEN : 0), (p != null && serverView && iWifi.isConnected()) ? p.getPlayerColorValue() : 0, 0);

                        // If more than one project check holds, the later one overrides the
                        // earlier.
                        if (iWifi.isNeonProject()) i.icon = CoreGame.helper().icon_pacman;
                        if (iWifi.isSeattleProject()) i.icon = CoreGame.helper().icon_seattle_alien;
                        if (iWifi.isBerlinProject()) i.icon = CoreGame.helper().icon_berlin;

                        // A rejected connection adds a fading cross with green as its fade colour.
                        if (iWifi.isConnectionRejected()) {
                            i.rejectedProgress = iWifi.getConnectionRejectedProgress();
                            i.rejectedColor = Color.GREEN;
                        }
                    }
                }

            }
            addSelectionSeparator();

            // Seznam Bluetooth zarizeni

            if (bBtEnabled) {
                final Set<RemoteBluetoothDevice> remoteDevices = CoreApplication.getBluetoothDevices();


                // Simple control offers a Bluetooth scan row while no scan is running. The full
                // mode offers the discoverable row while the device is not discoverable.
                if (CoreGame.isSimpleControl()) {
                    addSelectionListItem("Bluetooth", null, Color.GREEN, 0, 0, 0.0f);
                    if (!CoreApplication.getBluetoothConnector().isScanning())
                        addSelectionListItem(CoreGame.getString(R.string.net_scan_bluetooth), "bluetooth-scan", Color.GREEN, 0, 0, 0.0f);
                } else {
                    // Tlačítko pro zviditelnění zařízení (Bluetooth Discovery)
                    addSelectionListItem("Bluetooth", null, Color.GREEN, 0, 0, 0.0f);
                    if (!CoreApplication.getBluetoothConnector().isDiscoverable())
                        addSelectionListItem(CoreGame.getString(R.string.net_bluetooth_discovery), "bluetooth-discoverable", Color.GREEN, 0, 0, 0.0f);
                }

                // The paired count comes first. When some devices are unpaired the total is
                // appended, so 2 paired of 5 reads as paired: 2, total: 5 with the localized
                // labels.
                synchronized (CoreApplication.instance()) {
                    final int iBluetoothCount = remoteDevices.size();

                    int iBtPaired = 0;
                    for (RemoteBluetoothDevice i : remoteDevices) if (i.paired) iBtPaired++;
                    if (!CoreGame.isSimpleControl()) {
                        s = CoreGame.getString(R.string.net_paired_devices) + ": " + (iBtPaired > 0 ? iBtPaired : CoreGame.getString(R.string.net_none));
                        if (iBtPaired < iBluetoothCount)
                            s += (iBluetoothCount > 0) ? (", " + CoreGame.getString(R.string.net_total_count) + ": " + iBluetoothCount) : "";
                        addSelectionListItem(s, null, Color.GREEN, 0, 0, 0.0f);
                    }


                    for (RemoteBluetoothDevice i : remoteDevices) {
                        // Simple control lists only paired devices unless the connector displays
                        // unpaired ones; the full mode lists every device here.
                        if (i.paired || !CoreGame.isSimpleControl() || CoreApplication.getBluetoothConnector().isDisplayUnpaired()) {
                            if (mSelectedDeviceAddr == null) mSelectedDeviceAddr = i.getIdString();
                            if (mSelectedDeviceAddr.equals(i.getIdString())) selectedRemoteDevice = i;
                            int cColor = i.paired ? 0xff0080ff : Color.LTGRAY;
                            String id = i.getIdString();
                            s = i.getInfoString();
                            boolean isSelected = id.equals(mSelectedDeviceAddr);
                            SelectionListItem l = addSelectionListItem(s, id, cColor, isSelected ? Color.BLUE : 0, (serverView && i.isConnected() && i.getPlayer() != null) ? i.getPlayer().getPlayerColorValue() : 0, 0.0f);
                            if (i.isConnectionRejected()) {
                                l.rejectedProgress = i.getConnectionRejectedProgress();
                                l.rejectedColor = Color.BLUE;
                            }
                        }
                    }
                }
            }

            // ================ Vstup do nastaveni hry
            if (serverView) {
                addSelectionSeparator();
                s = CoreGame.getString(R.string.menu_settings);
                final String id = "game-settings";
                addSelectionListItem(s, id, 0xff800080, id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0, 0, 0.0f);
            } else {
                addSelectionSeparator();
                s = CoreGame.getString(R.string.game_home_button_reversed);
                final String id = "home-button-reversed";
                SelectionListItem l = addSelectionListItem(s, id, 0xff800080, id.equals(mSelectedDeviceAddr) ? 0xff800080 : 0, 0, 0.0f);
                // The home-button row shows the reversed or the normal Android icon, depending on
                // CoreApplication.HOME_BUTTON_REVERSED.
                l.icon = (CoreApplication.HOME_BUTTON_REVERSED ? CoreGame.helper().icon_android_r : CoreGame.helper().icon_android);
            }

            // Nepárované zařízení

            if (bBtEnabled && !CoreGame.isSimpleControl() && CoreApplication.getBluetoothConnector().isDisplayUnpaired()) {
                // Unpaired devices get a second pass only in the full mode, and only while the
                // connector displays unpaired devices.
                final Set<RemoteBluetoothDevice> remoteDevices = CoreApplication.getBluetoothDevices();

                synchronized (CoreApplication.instance()) {
                    for (RemoteBluetoothDevice i : remoteDevices) {
                        if (!i.paired) {
                            if (mSelectedDeviceAddr == null)
                                mSelectedDeviceAddr = i.getIdString();
                            if (mSelectedDeviceAddr.equals(i.getIdString()))
                                selectedRemoteDevice = i;
                            int cColor = i.paired ? 0xff0080ff : Color.LTGRAY;
                            boolean isSelected = i.getIdString().equals(mSelectedDeviceAddr);
                            SelectionListItem l = addSelectionListItem(i.getInfoString(), i.getIdString(), cColor, isSelected ? Color.BLUE : 0, (serverView && i.isConnected() && i.getPlayer() != null) ? i.getPlayer().getPlayerColorValue() : 0, 0.0f);
                            if (i.isConnectionRejected()) {
                                l.rejectedProgress = i.getConnectionRejectedProgress();
                                l.rejectedColor = Color.BLUE;
                            }
                        }
                    }
                }
            }

            // ================ Konec
            addSelectionSeparator();
            gameSpecificFunctions();

            s = CoreGame.getString(R.string.menu_exit);
            // The exit row asks for confirmation. Its id stays "game-exit-to-confirm" until
            // mSelectedDeviceAddr already equals "game-exit"; only then does the label end in a
            // question mark and get a frame.
            final boolean isSelected = "game-exit".equals(mSelectedDeviceAddr);
            final String id = isSelected ? "game-exit" : "game-exit-to-confirm";
            s = s + (isSelected ? "?" : "");
            // alignBottom makes drawSelectionList move this row to the bottom edge of the control
            // area.
            addSelectionListItem(s, id, Color.GREEN, isSelected ? Color.GREEN : 0, 0, 0.0f).alignBottom = true;

            drawSelectionList(canvas);
        }

        /**
         * Draws the game title centred on (x, y). After each sizeChanged the title is refitted
         * once: its size shrinks by 5% per step, for up to 20 steps, until the measured width fits
         * within 93% of the canvas width, capped at twice the canvas height. In the worst case the
         * factor is 0.95^20, about 0.36. The factor is cached, so a title change before the next
         * resize keeps the old fit.
         */
        public void drawGameTitle(Canvas canvas, float x, float y, Paint paintBold, float basicTextSize) {
            int cx = canvas.getWidth();
            int cy = canvas.getHeight();

            String s = getGameTitle();
            paintBold.setTextSize(basicTextSize);

            // Pokud by se jmeno neveslo na obrazovku, tak ho zmensuji
            if (recalculateScoreZoomFactor) {
                recalculateScoreZoomFactor = false;
                scoreZoomFactor = 1;
                scoreLineStep = 1;

                int maxiter = 20;
                float afterZoomWidth = cx * 0.93f;
                if (afterZoomWidth > cy * 2) afterZoomWidth = cy * 2;
                while (maxiter-- > 0) {
                    paintBold.setTextSize(basicTextSize * scoreZoomFactor);
                    float ml = paintBold.measureText(s);
                    if (ml > afterZoomWidth) {
                        // Too wide
                        scoreZoomFactor *= 0.95f;
                    } else {
                        break;
                    }
                }
            }


            // Outline widths scale with the fit: 4 for the white inner border and 16 for the
            // coloured outer one at full size.
            float fBorderIn = 4 * scoreZoomFactor;
            float fBorderOut = 4 * 4 * scoreZoomFactor;
            paintBold.setTextSize(basicTextSize * scoreZoomFactor);
            final int borderColorIn = CoreGame.isBerlin() ? LIGHT_TYRKYS : LIGHT_BLUE;
            drawBigText(canvas, s, x, y, fBorderIn, fBorderOut, Color.BLACK, Color.WHITE, borderColorIn);
        }

        /**
         * Draws the score screen: the title, then the header, optionally the local Bluetooth name,
         * then one row per player with name, dots, lives, score, a face icon and the connection
         * info. It changes paintBold's size and scale, and relies on the scoreZoomFactor set by
         * drawGameTitle, which it calls first.
         */
        public void drawPlayerList(Canvas canvas, String header, Set<PlayerInfo> vPlayers) {
            header = header.replace('*', '*');
            float cx = canvas.getWidth();
            float cy = canvas.getHeight();

            String s = header;

            float fTextSize = 177;
            float fTextZoom = 0.80f;
            float y;
            float x = rControl.centerX();


            paintBold.setTextScaleX(1 / fTextZoom);
            y = cy / 6;
            drawGameTitle(canvas, x, y, paintBold, fTextSize * fTextZoom);


            // Skore - obecně
            fTextSize = 77;
            fTextZoom = 0.90f;
            float fTextSize0 = scoreZoomFactor * fTextSize * fTextZoom;

            paintBold.setTextSize(fTextSize0);
            paintBold.setTextScaleX(1 / fTextZoom);

            y = cy / 6;
            // The header moves down by min(width, height) / (4 + k), where k is 0 for up to two
            // players, 1 for three and 2 for more. On 1920 x 1080 with two players it sits at 180
            // + 1080 / 4 = 450.
            int iMaxCenterPlayers = (vPlayers.size() == 3) ? 1 : ((vPlayers.size() > 3) ? 2 : 0);
            float fReservedSpace = Math.min(cx, cy);
            y += (fReservedSpace) / (4 + iMaxCenterPlayers);
            // The outline width scales with the ratio of screen size to game height. A 1080-pixel
            // screen and a game height of 675 give 7 * 1080 / 675 = 11.2.
            float fBorderIn = 7 * fReservedSpace / gameSize.y;

            // Zmensuji velikost textu, dokud se nevejde na obrazovku
            while (true) {
                // Shrinks the text 5% per pass until the header fits in 95% of the width. An empty
                // header has zero width and ends the loop at once.
                paintBold.getTextBounds(s, 0, s.length(), textBounds);
                if (textBounds.width() > cx * 0.95) {
                    fTextSize0 *= 0.95;
                    paintBold.setTextSize(fTextSize0);
                } else {
                    break;
                }
            }
            drawBigText(canvas, s, x, y, fBorderIn, 0, Color.WHITE, Color.BLACK, 0);

            if (CoreGame.state().isGameSelection()) {
                String sVal = BluetoothConnector.getLocalBluetoothName();

                // The Bluetooth name goes 1.5 text heights below the header. With fewer than three
                // players, the rows move down by the same amount to leave room for it.
                float posy = y + (vPlayers.size() == 0 ? textBounds.height() * 1.5f : textBounds.height() * 1.5f);
                if (vPlayers.size() < 3) y += textBounds.height();
                drawBigText(canvas, sVal, x, posy, fBorderIn, 0, Color.RED, Color.BLACK, 0);
                if (vPlayers.size() < 3) y += textBounds.height() * 0.5f;
            }

            int iLines = vPlayers.size() + 1;

            // Rows share the height below y equally, one share more than the player count. They
            // are never spaced more than 1.7 text heights plus a margin apart.
            float dalshi = (cy - y) / iLines;
            fTextSize = 66;
            fTextZoom = 0.90f;
            fTextSize0 = scoreZoomFactor * fTextSize * fTextZoom;
            float widthZoom = 0.7f;
            float dLineEx = textBounds.height() * 0.2f;
            float densityRatioFont = 33;
            float fTextSize2 = scoreZoomFactor * densityRatioFont * fTextZoom;
            float dLineMax = scoreLineStep * 1.7f * textBounds.height() + layoutMarginY;
            if (dalshi > dLineMax) dalshi = dLineMax;

            StringBuilder sDots = new StringBuilder();
            // Null entries are skipped.
            for (PlayerInfo i : vPlayers) {
                if (i == null) continue;

                s = CoreGame.getString(R.string.game_player) + " " + i.playerNumber;
                String sDess = CoreGame.getString(R.string.game_score) + " " + i.getScore();
                paintBold.setTextSize(fTextSize0);
                float sc = paintBold.measureText(s);
                float sd = paintBold.measureText(sDess);

                // Name and score are joined by seven spaces, then a bullet per remaining life
                // while a game runs, then dot pairs until the text reaches 70% of the canvas
                // width. Each dot pair adds width, so the loop ends.
                sDots.setLength(0);
                sDots.append("       ");
                float f = paintBold.measureText(sDots.toString());
                int iLives = isGameRunning() ? i.getLives() : 0;
                for (int iLife = 0; iLife < iLives; iLife++) sDots.append("\u2022 ");
                while (sc + f + sd < cx * widthZoom) {
                    sDots.append(". ");
                    f = paintBold.measureText(sDots.toString());
                }
                int colPlayerName = i.isAlive() ? Color.WHITE : Color.GRAY;
                y += dalshi;
                drawBigText(canvas, s + sDots + sDess, x, y, fBorderIn, 0, colPlayerName, Color.BLACK, 0);


                // textBounds now holds the bounds of the whole row drawn just above. The face
                // therefore uses the row's text height and starts half a face after the name,
                // measured from cx / 2.
                final float dFaceDiameter = textBounds.height();
                final float dRectLeft = cx / 2f - textBounds.centerX() + sc + dFaceDiameter / 2;
                RectF rectFace = new RectF(dRectLeft, y + dLineEx + textBounds.top, dRectLeft + textBounds.height(), y + dLineEx + textBounds.bottom);

                drawPlayer(canvas, rectFace, i);

                paintBold.setTextSize(fTextSize2);
                String inf = i.getRemote() != null ? i.getRemote().getInfoString() : "Local";
                // Adding half the info width to a centred draw puts the left edge of the info text
                // at the row's left edge plus two margins.
                float halfInfoWidth = paintBold.measureText(inf) / 2;
                drawBigText(canvas, inf, x - textBounds.centerX() + halfInfoWidth + layoutMarginX * 2, y + fTextSize2 + layoutMarginY / 3, fBorderIn, 0, Color.RED, Color.BLACK, 0);
            }

            if (CoreGame.isBerlin() && CoreGame.SHOW_DEBUG_INFO) {
                float dDebugX = 10;
                float dDebugY = cy - 20;
                fTextSize2 = 21 * textWHFactor;
                mPaintText.setTextSize(fTextSize2);
                mPaintText.setTextScaleX(1);
                mPaintText.setColor(0x80ffffff);
                canvas.drawText(testScoreMessage, dDebugX, dDebugY, mPaintText);
            }
        }

        /**
         * Hit-tests a touch against the device rows of the last drawn list: Wi-Fi devices while
         * Wi-Fi is connected, then Bluetooth devices while Bluetooth is on. The first device whose
         * rect contains the touch becomes selected, and true is returned. Menu rows such as
         * "local" or the exit row are not matched here. Coordinates are truncated to int for
         * Rect.contains.
         */
        public boolean processListTouch(float x, float y) {
            if (CoreApplication.getWifiConnector().isConnected()) {
                final Map<String, RemoteWifiDevice> remoteDevices = CoreApplication.getWifiDevices();
                synchronized (CoreApplication.getWifiDevices()) {
                    for (RemoteDevice i : remoteDevices.values()) {
                        final String address = i.getIdString();
                        final Rect r = listRectMap.get(address);
                        if (r != null && r.contains((int) x, (int) y)) {
                            mSelectedDeviceAddr = address;
                            selectedRemoteDevice = CoreApplication.getWifiConnector().getRemoteDevice(address);
                            return true;
                        }
                    }
                }
            }
            if (CoreApplication.getBluetoothConnector().isEnabled()) {
                final Set<RemoteBluetoothDevice> remoteDevices = CoreApplication.getBluetoothDevices();
                synchronized (CoreApplication.getBluetoothDevices()) {
                    for (RemoteBluetoothDevice i : remoteDevices) {
                        final String address = i.getIdString();
                        final Rect r = listRectMap.get(address);
                        if (r != null && r.contains((int) x, (int) y)) {
                            mSelectedDeviceAddr = address;
                            selectedRemoteDevice = CoreApplication.getBluetoothConnector().getRemote(address);
                            return true;
                        }
                    }
                }
            }
            return false;
        }


        //region ====================================================
        // Routine for drawing popup list of textual playes menu
        //region ===========================================================================================================
        void drawSelectionList(Canvas canvas0) {
            // Lays out and draws selectionListItems as columns inside rControlIn, with (x, y) as
            // the cursor. A row that would pass the bottom, or a newColumn row, starts the next
            // column at the top. Columns before listStartCol are laid out but not drawn, and
            // drawing stops after listColCount visible columns. Each column is the rControlIn
            // width divided by the visible column count, e.g. 500 for a width of 1000 and two
            // columns.
            float fTextSize = densityRatio * 23;
            mPaintText.setTextSize(fTextSize);
            mPaintText.setTextScaleX(1);
            mPaintText.setColor(Color.GREEN);

            // mPunktDiam is used as the radius of the dot and as half the height of an icon.
            float mLineTitleMargin = fTextSize * 0.2f + layoutMarginY;
            float mPunktDiam = (mLineTitleMargin + fTextSize) * 0.3f;
            float x = rControlIn.left + layoutMarginX;
            float y = rControlIn.top;
            listRectMap.clear();
            int col = 0;

            // The visible column count uses listTotalCols from the previous call, so a list that
            // fit in one column is drawn full width on the next call.
            int listCurrentColCount = (listTotalCols >= listColCount) ? listColCount : listTotalCols;

            listTotalCols = 0;
            int iNumItem = 0;
            boolean isFirstRowInCol = true;

            final int listInitialSize = selectionListItems.size();
            for (SelectionListItem i : selectionListItems) {
                iNumItem++;

                textRect.left = (int) (x - layoutMarginX);
                if (i.frameColor != 0 || i.rejectedColor != 0) {
                    textRect.right = textRect.left + (int) (rControlIn.width() / listCurrentColCount);
                } else {
                    textRect.right = textRect.left + (int) (rControlIn.width() / listCurrentColCount);
                }
                textRect.top = (int) y;
                if (i.title != null) {
                    // Row height: titled rows take 2 margins plus the text size plus twice
                    // vertMargin; spacers take only twice vertMargin. The y advance at the end of
                    // the loop and in the skip branch adds the same amounts, so drawn and skipped
                    // columns break at the same rows.
                    textRect.bottom = textRect.top + (int) (layoutMarginY * 2 + fTextSize + i.vertMargin * 2);
                } else {
                    textRect.bottom = textRect.top + (int) (i.vertMargin * 2);
                }

                if ((textRect.bottom > rControlIn.bottom) || i.newColumn) {
                    col++;
                    isFirstRowInCol = true;
                    // A new column resets y to the top. x moves right only once col is past
                    // listStartCol, so hidden columns do not shift the visible ones.
                    float yPosposun = rControlIn.top - textRect.top;
                    y += yPosposun;
                    textRect.top += yPosposun;
                    textRect.bottom += yPosposun;
                    if (col > listStartCol) {
                        float xPosunuti = rControlIn.width() / listCurrentColCount;
                        x += xPosunuti;
                        textRect.left += xPosunuti;
                        textRect.right += xPosunuti;
                    }
                }
                listTotalCols = col + 1;


                // Pokud byl tento prvek uplně posledním, a v dané columne nemá žádné tituly, tak ho nevykresluji
                if ((iNumItem == listInitialSize) && isFirstRowInCol && i.title == null) {
                    // A spacer that is the last item and sits alone in a new column is dropped,
                    // and its column is not counted, so a trailing separator cannot create an
                    // empty scroll page.
                    listTotalCols--;
                    break;
                }
                isFirstRowInCol = false;

                if (listStartCol > col) {
                    y += i.vertMargin; // Tohle je důležité i když se sloupec nevykresluje
                    if (i.title != null) {
                        y += layoutMarginY * 2 + fTextSize + i.vertMargin;
                    } else {
                        y += i.vertMargin;
                    }
                    continue;
                }

                // listTotalCols already counts this column, which lets listScroll see that more
                // columns exist beyond the view.
                if (col - listStartCol >= listColCount) {
                    break;
                }


                if (i.arrows) {
                    // An arrows row is 8 text sizes tall plus margins, clipped to the bottom of
                    // the control area. The pad is drawn inset by vertMargin.
                    textRect.bottom = textRect.top + (int) (fTextSize * 8 + layoutMarginY * 2 + i.vertMargin * 2);
                    if (textRect.bottom > rControlIn.bottom) {
                        textRect.bottom = rControlIn.bottom;
                    }
                    RectF r = new RectF(textRect);
                    r.left += i.vertMargin;
                    r.top += i.vertMargin;
                    r.right -= i.vertMargin;
                    r.bottom -= i.vertMargin;
                    drawArrows(canvas0, textRect, r, polygonModeArrows, 0xff400040, 0xff800080, (i.arrowActive ? 0xff006000 : 0xff202020), (i.arrowActive ? 0xff00c000 : 0xff606060), i.vertMargin, i.vertMargin);
                }

                if (i.alignBottom) {
                    // Pinning to the bottom moves y as well, so any row after this one continues
                    // below it.
                    float yPosposun = rControlIn.bottom - textRect.bottom;
                    textRect.top += yPosposun;
                    textRect.bottom += yPosposun;
                    y += yPosposun;
                }

                // Rows without an id are not touchable. If an id appears twice, the map keeps the
                // last rect.
                if (i.id != null)
                    listRectMap.put(i.id, new Rect((int) textRect.left, (int) textRect.top, (int) textRect.right, (int) textRect.bottom));

                // Only framed rows fade from their rejection colour. Unframed rows pass 0, so
                // their cross fades from black toward red.
                if (i.rejectedProgress > 0)
                    drawRectRejected(canvas0, textRect, (i.frameColor == 0) ? 0 : i.rejectedColor, i.rejectedProgress);

                // The clip keeps long titles and icons from spilling into the neighbouring column.
                // The frame is drawn after restore, so its stroke is not cut.
                canvas0.save();
                canvas0.clipRect(textRect);

                float iTextX = 0;
                y += i.vertMargin;
                // A colour dot takes precedence over an icon. Either one shifts the title right by
                // one margin plus the dot diameter.
                if (i.pointColor != 0) {
                    mPaintFill.setColor(i.pointColor);
                    canvas0.drawCircle(x + mPunktDiam, textRect.centerY(), mPunktDiam, mPaintFill);
                    iTextX += layoutMarginX + mPunktDiam * 2;
                }

                if ((i.icon != null) && (i.pointColor == 0)) {
                    int w = i.icon.getWidth();
                    int h = i.icon.getHeight();
                    // The icon keeps its aspect ratio at a height of 2 * mPunktDiam.
                    float wH = mPunktDiam * w / h;
                    selectionListItemIconRect.set(x, textRect.centerY() - mPunktDiam, x + wH * 2, textRect.centerY() + mPunktDiam);
                    canvas0.drawBitmap(i.icon, null, selectionListItemIconRect, mPaintFill);
                    iTextX += layoutMarginX + mPunktDiam * 2;
                }

                mPaintText.setColor(i.titleColor);
                if (i.title != null) canvas0.drawText(i.title, x + iTextX, y + fTextSize + mLineTitleMargin / 2, mPaintText);

                canvas0.restore();

                if (i.frameColor != 0) {
                    mPaintLine.setColor(i.frameColor);
                    mPaintLine.setStrokeWidth(3);
                    canvas0.drawRect(textRect, mPaintLine);
                }

                if (i.title != null) {
                    y += layoutMarginY * 2 + fTextSize + i.vertMargin;
                } else {
                    y += i.vertMargin;
                }
            }
            // Clamps listStartCol after the list has shrunk. For example, start 3 with 3 columns
            // and 2 visible becomes 1.
            if (listStartCol > Math.max(0, listTotalCols - listColCount)) listStartCol = Math.max(0, listTotalCols - listColCount);
        }

        //endregion

        //endregion Selection screen

        private <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            // Throws any Throwable without declaring it. The cast to T is unchecked and erased, so
            // the compiler accepts checked exceptions here.
            throw (T) e;
        }



        //region ==================================================================================
        // Draw single player game
        //region ===========================================================================================================

        private String getGameTitle() {
            return CoreApplication.instance().getGameTitle();
        }

        /**
         * Draws the game-over screen; iter drives the blinking, red on even and yellow on odd
         * iterations. The background and the game-over text are drawn only in multiplayer. After 5
         * iterations a touch-to-restart prompt appears at two thirds of the height. Its size is
         * scaled by textWHFactor a second time, e.g. 88 * 0.8 * 0.77 * 0.8 = 43.4 for a factor of
         * 0.8.
         */
        public void drawRestartGameInfo(Canvas canvas0, int iter) {
            int cx = canvas0.getWidth();
            int cy = canvas0.getHeight();
            if (!isSinglePlayer) {
                canvas0.drawARGB(0xff, 0x0, 0x0, 0x40);
                rWhole.left = layoutMarginX;
                rWhole.top = layoutMarginY;
                rWhole.right = cx - layoutMarginX;
                rWhole.bottom = cy - layoutMarginY;
                mPaintFill.setColor(Color.BLACK);
                canvas0.drawRoundRect(rWhole, layoutMarginX, layoutMarginY, mPaintFill);
            }

            float fTextSize = textWHFactor * 88f;
            fTextSize = 1 * fTextSize;
            paintBold.setTextSize(fTextSize);
            paintBold.setTextScaleX(1);

            int cx2 = cx / 2, cy2 = cy / 3;
            float fBorderIn = 7 * cy / gameSize.y;
            String s = CoreGame.getString(R.string.game_gameover);
            int color = ((iter % 2) == 0) ? Color.RED : Color.YELLOW;
            if (!isSinglePlayer) drawBigText(canvas0, s, cx2, cy2, fBorderIn, 0, Color.BLACK, color, 0);
            if (iter > 5) {
                fTextSize *= 0.77f;
                fTextSize *= textWHFactor;
                paintBold.setTextSize(fTextSize);
                s = CoreGame.getString(R.string.game_touch_to_restart);
                cy2 = cy * 4 / 6;
                color = ((iter % 2) == 0) ? Color.RED : Color.GREEN;
                drawBigText(canvas0, s, cx2, cy2, fBorderIn, 0, Color.BLACK, color, 0);
            }
        }

        /**
         * Draws the in-game controller screen: top bar, arrow pad, Seattle's function pad, Neon
         * stats and touch feedback. While the game is connected it also draws the score, splash
         * texts, player number, connection text, life icons and health gauge. It updates the
         * public rects rectLives, rectLivesTouch and rectTopCommand for use after the frame. The
         * layout rects from sizeChanged must exist.
         */
        public void drawGameController(Canvas canvas, Controller controller) {
            int cx = canvas.getWidth(), cy = canvas.getHeight();
            float x, y;
            String s;
            float fLittleTextSize = densityRatio * 9;
            mPaintFill.setColor(Color.BLACK);
            canvas.drawRoundRect(rBar, layoutMarginX, layoutMarginY, mPaintFill);
            if ((playerInfo != null) && (!playerInfo.isGameOver()))
                canvas.drawRoundRect(rRightTop, layoutMarginX, layoutMarginY, mPaintFill);


            // Vykresleni barevnych pruhu na leve strane
            for (int iLevel = 0; iLevel < 6; iLevel++) {
                // Six equal stripes of the control area height, from layoutT downwards, each
                // running from x 0 to layoutL and coloured by getBarColor.
                int color = getBarColor(iLevel);
                mPaintFill.setColor(color);
                int yt = (int) layoutT + (int) (rControl.height() * iLevel / 6);
                int yc = (int) layoutT + (int) (rControl.height() * (iLevel + 1) / 6);
                canvas.drawRect(0, yt, (int) layoutL, yc, mPaintFill);
            }

            // Šipky
            if (playerInfo != null) {
                // The pressed-arrow highlight colour depends on the variant. When the game is not
                // active, everything is drawn in grays.
                int alienArrowTriangHLFill = 0xffc00000;
                final int alienArrowTriangHLIn = 0xff006000;
                final int alienArrowTriangHLOut = 0xff00c000;
                if (playerInfo.isSeattle()) alienArrowTriangHLFill = 0xff000060;
                if (playerInfo.isBerlin()) alienArrowTriangHLFill = 0xff006020;
                if (playerInfo.isNeon()) alienArrowTriangHLFill = 0xff400060;

                drawArrows(canvas, rArrows, rArrowsIn, controller,
                        playerInfo.isGameActive() ? 0xff000040 : 0xff202020, playerInfo.isGameActive() ? alienArrowTriangHLFill : 0xff606060,
                        (playerInfo != null && playerInfo.isGameActive()) ? alienArrowTriangHLIn : 0xff202020, (playerInfo != null && playerInfo.isGameActive()) ? alienArrowTriangHLOut : 0xff606060,
                        layoutMarginX, layoutMarginY);
                if (playerInfo.isSeattle()) {
                    drawControlPad(canvas, rControlPad, rControlPadIn, controller,
                            playerInfo.isGameActive() ? 0xff000040 : 0xff202020, playerInfo.isGameActive() ? alienArrowTriangHLFill : 0xff606060,
                            (playerInfo != null && playerInfo.isGameActive()) ? alienArrowTriangHLIn : 0xff202020, (playerInfo != null && playerInfo.isGameActive()) ? alienArrowTriangHLOut : 0xff606060,
                            layoutMarginX, layoutMarginY);
                }
            }


            if ((playerInfo != null) && (playerInfo.isNeon()) && (!playerInfo.isGameOver())) {
                mPaintText.setColor(Color.WHITE);
                // Four stat lines are centred vertically in rRightTop. Each step is the font size
                // plus 30% spacing, and the first baseline sits one step below the computed start.
                // The packet counters appear only when there is a remote.
                float fNeonParamFont = fLittleTextSize;
                float fRozhrani = 0.3f * fNeonParamFont;
                mPaintText.setTextSize(fNeonParamFont);
                mPaintText.setTextScaleX(1);
                x = rRightTop.left + layoutMarginX;
                y = rRightTop.top + (rRightTop.height() - (fNeonParamFont + fRozhrani) * 4) / 2 - fRozhrani;

                mPaintText.setTextSize(fNeonParamFont);
                s = String.format(Locale.ENGLISH, "siz=%d", (int) playerInfo.getPlayerSize());
                y += fNeonParamFont + fRozhrani;
                canvas.drawText(s, x, y, mPaintText);
                // wobbly / 2 is shown with a per-mille sign.
                s = String.format(Locale.ENGLISH, "alc=%d\u2030", (int) (playerInfo.getWobbly() / 2));
                y += fNeonParamFont + fRozhrani;
                canvas.drawText(s, x, y, mPaintText);

                if (playerInfo.getRemote() != null) {
                    s = String.format(Locale.ENGLISH, "rx:%d", playerInfo.getRemote().rxPacketCounter);
                    y += fNeonParamFont + fRozhrani;
                    canvas.drawText(s, x, y, mPaintText);
                    s = String.format(Locale.ENGLISH, "tx:%d", playerInfo.getRemote().txPacketCounter);
                    y += fNeonParamFont + fRozhrani;
                    canvas.drawText(s, x, y, mPaintText);
                }
            }

            // Dotyky na obrazovce, zobrazim to jako metu
            SparseArray<Controller.TouchPointer> pointers = controller.getPointers();
            // Each touch inside the control area gets twelve lines drawn to it, from the corners
            // and the third points of the four edges.
            for (int iFinger = 0; (pointers != null) && (iFinger < pointers.size()); iFinger++) {
                float tx = pointers.valueAt(iFinger).getEventX();
                float ty = pointers.valueAt(iFinger).getEventY();
                if (!rControl.contains(tx, ty)) continue;
                mPaintLine.setColor((playerInfo != null && playerInfo.isGameActive()) ? 0x800060ff : 0x80404040);
                mPaintLine.setStrokeWidth(1);
                canvas.drawLine(rControl.left + 0, rControl.top, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width() * 1 / 3, rControl.top, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width() * 2 / 3, rControl.top, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width(), rControl.top, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width(), rControl.top + rControl.height() * 1 / 3, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width(), rControl.top + rControl.height() * 2 / 3, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width(), rControl.bottom, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width() * 2 / 3, rControl.bottom, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + rControl.width() * 1 / 3, rControl.bottom, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + 0, rControl.bottom, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + 0, rControl.top + rControl.height() * 2 / 3, tx, ty, mPaintLine);
                canvas.drawLine(rControl.left + 0, rControl.top + rControl.height() * 1 / 3, tx, ty, mPaintLine);
            }


            int colGameScore = playerInfo != null && playerInfo.isGameConnected() ? 0xff00c000 : 0xff404040;
            mPaintLine.setColor(colGameScore);
            if ((playerInfo != null) && (playerInfo.isGameConnected())) {
                float fTextSize = densityRatio * 44;
                float fTextZoom = 1;
                String strScore = String.format(Locale.ENGLISH, CoreGame.getString(R.string.game_score) + " %d", playerInfo.getScore());
                s = strScore;
                // A running game shows the score at 70% height, stretched by 1 / 0.7. Otherwise
                // the bar shows the disconnect text.
                if (playerInfo.isGameRunning()) {
                    // uprostred je Skore
                    fTextZoom = 0.7f;
                } else {
                    s = CoreGame.getString(R.string.game_disconnect);
                }
                mPaintText.setColor(Color.WHITE);
                mPaintText.setTextSize(fTextSize * fTextZoom);
                mPaintText.setTextScaleX(1 / fTextZoom);
                mPaintText.getTextBounds(s, 0, s.length(), textBounds);

                x = rControlIn.left + 2 * layoutMarginX;
                y = rBar.centerY() - textBounds.centerY();
                mPaintText.setColor(Color.WHITE);
                canvas.drawText(s, x, y, mPaintText);

                // Once the ready state has lasted 3 or more by getTimeGameReady, a touch-to-start
                // prompt blinks in the control area. Its colour flips every 5 iterations: green
                // for iterations 0 to 4, yellow for 5 to 9.
                boolean longTimeNoTouch = playerInfo.isGameReady() && (playerInfo.isGameReady() && playerInfo.getTimeGameReady() >= 3);
                if (longTimeNoTouch) {
                    boolean blabec = (CoreApplication.instance().iterations / 5) % 2 == 0;
                    int color = blabec ? Color.GREEN : Color.YELLOW;
                    float fSplashZoom = 1f;
                    float fSplashSize = textWHFactor * 77f;
                    paintBold.setTextSize(fSplashSize * fSplashZoom);
                    paintBold.setTextScaleX(1 / fSplashZoom);
                    float fBorderIn = cy * 16f / gameSize.y;
                    float cx2 = rControl.centerX();
                    float cy2 = rControl.centerY() - fSplashSize / 2;
                    drawBigText(canvas, "<" + CoreGame.getString(R.string.game_touch_to_start) + ">", cx2, cy2, fBorderIn, 0, color, Color.BLACK, 0);
                }

                // A server whose only player is local skips the game-over and pause overlays.
                boolean localPlayerOnly = serverLocalPlayer && (serverGamePlayers == 1);

                if ((!playerInfo.isGameOver()) && (!playerInfo.isGamePaused())) {
                    // Hra bezi, nic se nezobrazuje
                } else if (!localPlayerOnly) {
                    boolean blabec = (CoreApplication.instance().iterations / 5) % 2 == 0;
                    int color = blabec ? Color.LTGRAY : Color.YELLOW;
                    float fSplashSize = textWHFactor * 176f;
                    float fSplashZoomX = 0.7f;
                    paintBold.setTextSize(fSplashSize * fSplashZoomX);
                    paintBold.setTextScaleX(1 / fSplashZoomX);
                    float fBorderIn = cy * 13f / gameSize.y;
                    if (playerInfo.isGameOver()) {
                        s = CoreGame.getString(R.string.game_gameover_1);
                        float cx2 = rControl.centerX();
                        float cy2 = rControl.centerY() - rControl.height() / 5;
                        drawBigText(canvas, s, cx2, cy2, fBorderIn, 0, color, Color.RED, 0);
                        // textBounds holds the bounds of the line just drawn, so lines are spaced
                        // 1.5 times its height.
                        cy2 = (float) (cy2 + textBounds.height() * 1.5);

                        s = CoreGame.getString(R.string.game_gameover_2);
                        drawBigText(canvas, s, cx2, cy2, fBorderIn, 0, color, Color.RED, 0);
                        cy2 = (float) (cy2 + textBounds.height() * 1.5);

                        fSplashSize = textWHFactor * 123f;
                        paintBold.setTextSize(fSplashSize * fSplashZoomX);
                        // Score title
                        s = strScore;
                        drawBigText(canvas, s, cx2, cy2, fBorderIn, 0, color, Color.RED, 0);
                    }
                    if (playerInfo.isGamePaused()) {
                        s = CoreGame.getString(R.string.game_game_paused_1);
                        float cx2 = rControl.centerX();
                        float cy2 = rControl.centerY();
                        drawBigText(canvas, s, cx2, cy2, fBorderIn, 0, color, Color.RED, 0);
                    }
                }

                // Just player number
                fTextSize = textWHFactor * 33;
                mPaintText.setTextSize(fTextSize);
                mPaintText.setTextScaleX(1);

                x = rBar.left + layoutMarginX;
                s = CoreGame.getString(R.string.game_player) + " " + playerInfo.playerNumber;
                canvas.drawText(s, x, rBar.bottom + fTextSize + layoutMarginY, mPaintText);

                fTextSize = textWHFactor * 33;
                mPaintText.setTextSize(fTextSize);
                mPaintText.setTextScaleX(1);
                int iConnTextMax = 0;
                // The connection text is right-aligned to rRightTop's right edge minus a margin by
                // subtracting its measured width. A client shows connected-to with the remote's
                // readable id. A server shows the remote players label when other players take
                // part.
                x = rRightTop.right - layoutMarginX;
                y = rBar.top + rBar.height() / 3;
                if (serverView && (serverGamePlayers > 1 || (!serverLocalPlayer && serverGamePlayers > 0))) {
                    s = CoreGame.getString(R.string.net_remote_players) + ":";
                    mPaintText.getTextBounds(s, 0, s.length(), textBounds);
                    canvas.drawText(s, x - textBounds.width(), rBar.height() + y - textBounds.centerY(), mPaintText);
                }
                if (!serverView) {
                    String deviceId = CoreGame.getString(R.string.net_connected_to) + ": ";
                    s = deviceId + playerInfo.getRemote().getReadableDeviceId();
                    mPaintText.getTextBounds(s, 0, s.length(), textBounds);
                    canvas.drawText(s, x - textBounds.width(), rBar.height() + y - textBounds.centerY(), mPaintText);
                }

                final boolean doLeva = false;

                // Pocet zivotu
                float dimHeightRatio = 0.33f;
                // Life icons are squares 2 * 0.33 of the bar height, placed leftwards from
                // rBar.right at 7 margins per step. A client without a running game shows one
                // icon. rectLives grows to cover the icons; with no lives it stays zero width at
                // rBar.right.
                float rectPacHalfHeight = rBar.height() * dimHeightRatio;

                int visibleLives = playerInfo.getLives();
                if (!serverView && !playerInfo.isGameRunning()) visibleLives = 1;
                rectLives.set(rBar.right - iConnTextMax, rBar.top + rBar.height() / 2 - rectPacHalfHeight, rBar.right - iConnTextMax, rBar.top + rBar.height() / 2 + rectPacHalfHeight);
                for (int iLifeNum = 0; iLifeNum < visibleLives; iLifeNum++) {
                    if (doLeva) {
                        x = rControlIn.right;
                        y = rControlIn.top + layoutMarginX * 7 / 2;
                    } else {
                        x = rBar.right - iConnTextMax;
                        y = rBar.top + rBar.height() / 2;
                    }

                    x -= layoutMarginX * 7 * (iLifeNum + 1);
                    rectPac.left = x;
                    rectPac.top = y - rectPacHalfHeight;
                    rectPac.right = x + rectPacHalfHeight * 2;
                    rectPac.bottom = y + rectPacHalfHeight;
                    if (iLifeNum == 0) {
                        rectLives.top = rectPac.top;
                        rectLives.bottom = rectPac.bottom;
                        rectLives.right = rectPac.right;
                    }
                    rectLives.left = x;
                    drawPlayer(canvas, rectPac, playerInfo);
                }

                // Padding and derived areas. rectLivesTouch reaches from 7 margins left of the
                // lives to the right edge of the control area, starting at the bar top.
                // rectTopCommand fills the bar from the left edge of the control area up to the
                // lives.
                rectLives.left -= layoutMarginX * 3;
                rectLives.top -= layoutMarginY;
                rectLives.bottom += layoutMarginX * 3;
                rectLivesTouch.set(rectLives);
                rectLivesTouch.left -= layoutMarginX * 7;
                rectLivesTouch.top = rBar.top;
                rectLivesTouch.right = rControlIn.right;
                rectLivesTouch.bottom += layoutMarginY * 2;
                rectTopCommand.top = rectLives.top;
                rectTopCommand.bottom = rectLives.bottom;
                rectTopCommand.right = rectLives.left;
                rectTopCommand.left = rControlIn.left;

                // Adds the restart prompt to the top bar when the game is over.
                controllerDrawTopBar(canvas);


                if (playerInfo.isGameRunning()) {
                    // Ukazatel zdravi
                    float fHealth = playerInfo.getHealth() / 100.0f;
                    // Health gauge: fHealth 0.75 gives the colour (63, 191, 0) at alpha 192, and
                    // the fill is clipped to the bottom 75% of rRightTop. rectLives is reused for
                    // this clip, so after such a frame it no longer holds the lives area;
                    // rectLivesTouch and rectTopCommand were copied from it earlier.
                    int color = Color.argb(192,
                            (int) ((1 - fHealth) * 255),
                            (int) (fHealth * 255),
                            0);

                    mPaintFill.setColor(color);
                    rectLives.set(rRightTop);
                    rectLives.top = rectLives.bottom - rectLives.height() * fHealth;
                    canvas.save();
                    canvas.clipRect(rectLives);
                    canvas.drawRoundRect(rRightTop, layoutMarginX, layoutMarginY, mPaintFill);
                    canvas.restore();
                }
            }
        }


        /**
         * When the game is over, writes the touch-to-restart text into the right bar, widening the
         * bar leftwards as selectionDrawTopBar does. The text is drawn as a black outline 0.17
         * text sizes wide under a green fill.
         */
        private void controllerDrawTopBar(Canvas canvas) {
            float x;
            float y;

            if ((playerInfo != null) && (playerInfo.isGameOver())) {
                float fTextSize = densityRatio * 23;
                // Request restart
                String str = CoreGame.getString(R.string.game_touch_to_restart);
                float fTextZoom = 1.3f;
                paintBold.setTextSize(fTextSize * fTextZoom);
                paintBold.setTextScaleX(1 / fTextZoom);
                paintBold.getTextBounds(str, 0, str.length(), textBounds);
                float dTitleWidth = paintBold.measureText(str) + layoutMarginX * 8;
                if (rRightBar.width() < dTitleWidth) {
                    float newL = rRightBar.right - dTitleWidth;
                    if (newL < rIconWifi.right) newL = rIconWifi.right;
                    rRightBar.left = newL;
                    rRightBarIn.left = newL + layoutMarginX;
                }

                x = rRightBar.centerX() - textBounds.centerX();
                y = rRightBar.centerY() - textBounds.centerY();

                paintBold.setStrokeWidth(fTextSize * 0.17f);
                paintBold.setColor(Color.BLACK);
                canvas.drawText(str, x, y, paintBold);

                paintBold.setStrokeWidth(0);
                paintBold.setColor(Color.GREEN);
                canvas.drawText(str, x, y, paintBold);
            }
        }

        /**
         * Draws an arrow pad: an outer rect in outColor, a black rounded inner rect, a highlighted
         * wedge for each arrow button, then four outlined triangles. Colours and radii come from
         * the caller, so the same method serves both the controller and list rows.
         */
        private void drawArrows(Canvas canvas, RectF rect, RectF rectIn, Controller controller, int outColor, int inColor, int arrowFillColor, int arrowLineColor, float radX, float radY) {
            mPaintFill.setColor(outColor);
            canvas.drawRect(rect, mPaintFill);

            mPaintFill.setColor(Color.BLACK);
            canvas.drawRoundRect(rectIn, radX, radY, mPaintFill);

            // Zvyrazneni stisknutych smeru jako vysece
            for (Controller.Button b : controller.getButtons()) {
                // Each arrow button highlights a 90-degree wedge centred on its angle. The angle
                // is negated because screen y points down, which makes button angles run
                // counter-clockwise from the right. The radius width / sqrt(2) equals the half
                // diagonal of a square, so the wedge reaches the corners. Redrawing both rects
                // clipped to the wedge replaces the inner black with inColor.
                if (!b.isArrow()) continue;
                Path p = new Path();
                p.moveTo(rect.centerX(), rect.centerY());
                double ang1 = (-b.getAngle() - 45) * Math.PI / 180.0;
                double ang2 = (-b.getAngle() + 45) * Math.PI / 180.0;
                double rx = rect.width() / Math.sqrt(2);
                double ry = rect.height() / Math.sqrt(2);
                p.lineTo((float) (rect.centerX() + rx * Math.cos(ang1)), (float) (rect.centerY() + ry * Math.sin(ang1)));
                p.lineTo((float) (rect.centerX() + rx * Math.cos(ang2)), (float) (rect.centerY() + ry * Math.sin(ang2)));
                canvas.save();
                canvas.clipPath(p);

                mPaintFill.setColor(outColor);
                canvas.drawRect(rect, mPaintFill);

                mPaintFill.setColor(inColor);
                canvas.drawRoundRect(rectIn, radX, radY, mPaintFill);
                canvas.restore();
            }

            // Ctyri trojuhelnikove sipky
            for (int dir = 0; dir < 4; dir++) {
                // Triangles point right, up, left and down for dir 0 to 3. Each base centre sits
                // 0.23 of the inner size away from the middle. The tip lies 0.08 * minWHArrow
                // beyond it and the base corners 0.08 * minWHArrow to each side, so the base is
                // twice the height.
                int ang = dir * 90;
                double angHorz = -ang * Math.PI / 180.0;
                double angVert = (90 - ang) * Math.PI / 180.0;
                double dxHorz = Math.cos(angHorz) * 0.4;
                double dyHorz = Math.sin(angHorz) * 0.4;
                double dxVert = Math.cos(angVert) * 0.4;
                double dyVert = Math.sin(angVert) * 0.4;
                double dxHorzRel = Math.cos(angHorz);
                double dyHorzRel = Math.sin(angHorz);
                float minWHArrow;
                // Wide rects size the triangles by the mean of width and height; tall ones size
                // them by the height.
                if (rect.width() > rect.height()) {
                    minWHArrow = (rect.width() + rect.height()) / 2;
                } else {
                    minWHArrow = rect.height();
                }
                double dxBase = rect.left + rectIn.width() * (0.23 * dxHorzRel + 0.5);
                double dyBase = rect.top + rectIn.height() * (0.23 * dyHorzRel + 0.5);
                Path path = new Path();
                double px0 = minWHArrow * 0.2 * dxHorz;
                double py0 = minWHArrow * 0.2 * dyHorz;
                path.moveTo((float) (dxBase + px0), (float) (dyBase + py0));
                double px = minWHArrow * 0.2 * dxVert;
                double py = minWHArrow * 0.2 * dyVert;
                path.lineTo((float) (dxBase + px), (float) (dyBase + py));
                double px1 = minWHArrow * 0.2 * -dxVert;
                double py1 = minWHArrow * 0.2 * -dyVert;
                path.lineTo((float) (dxBase + px1), (float) (dyBase + py1));
                path.lineTo((float) (dxBase + px0), (float) (dyBase + py0));
                mPaintFill.setColor(arrowFillColor);
                canvas.drawPath(path, mPaintFill);
                mPaintLine.setColor(arrowLineColor);
                mPaintLine.setStrokeWidth(5);
                canvas.drawPath(path, mPaintLine);
            }
        }

        /**
         * Draws Seattle's two-function pad. The top half lights for func1 buttons and the bottom
         * half for func2 buttons, by redrawing the rects clipped to that half in inColor. The
         * symbols are centred at one quarter and three quarters of the inner height and sized by
         * rPad, 23% of the inner width.
         */
        private void drawControlPad(Canvas canvas, RectF rect, RectF rectIn, Controller controller, int outColor, int inColor, int arrowFillColor, int arrowLineColor, float radX, float radY) {
            mPaintFill.setColor(outColor);
            canvas.drawRect(rect, mPaintFill);
            mPaintFill.setColor(Color.BLACK);
            canvas.drawRoundRect(rectIn, radX, radY, mPaintFill);

            // Horni polovina je funkce 1, dolni funkce 2
            Path pathTop = new Path();
            Path pathBottom = new Path();
            pathTop.addRect(rect.left, rect.top, rect.right, rect.centerY(), Path.Direction.CCW);
            pathBottom.addRect(rect.left, rect.centerY(), rect.right, rect.bottom, Path.Direction.CCW);
            for (Controller.Button b : controller.getButtons()) {
                if (b.isFunc1()) {
                    canvas.save();
                    canvas.clipPath(pathTop);
                    mPaintFill.setColor(outColor);
                    canvas.drawRect(rect, mPaintFill);
                    mPaintFill.setColor(inColor);
                    canvas.drawRoundRect(rectIn, radX, radY, mPaintFill);
                    canvas.restore();
                }
                if (b.isFunc2()) {
                    canvas.save();
                    canvas.clipPath(pathBottom);
                    mPaintFill.setColor(outColor);
                    canvas.drawRect(rect, mPaintFill);
                    mPaintFill.setColor(inColor);
                    canvas.drawRoundRect(rectIn, radX, radY, mPaintFill);
                    canvas.restore();
                }
            }

            float rPad = rectIn.width() * 0.23f;
            float cx = rect.centerX();
            float cyTop = rectIn.top + rectIn.height() * 0.25f;
            float cyBot = rectIn.top + rectIn.height() * 0.75f;

            // Function 1 symbol: a chevron with its tip rPad above the centre, wings rPad below it
            // and a notch at rPad / 2 below it.
            Path pathFire1 = new Path();
            pathFire1.moveTo(cx, cyTop - rPad);
            pathFire1.lineTo(cx + rPad, cyTop + rPad);
            pathFire1.lineTo(cx, cyTop + rPad / 2);
            pathFire1.lineTo(cx - rPad, cyTop + rPad);
            pathFire1.close();

            Path pathFire2 = new Path();
            // Function 2 symbol: seven segments, each an arc of radius 0.9 * rPad with 5-degree
            // gaps, followed by a line out to radius rPad at the segment end; both are measured
            // clockwise from the top. The arc steps use integer division, 360 / 7 = 51, so each
            // arc spans 41 degrees.
            float rArc = 0.9f * rPad;
            pathFire2.moveTo(cx, cyBot - rArc);
            RectF arc = new RectF(cx - rArc, cyBot - rArc, cx + rArc, cyBot + rArc);
            int edges = 7;
            for (int i = 0; i < edges; i++) {
                pathFire2.arcTo(arc, i * 360 / edges + 5 + 270.0f, 360 / edges - 10, false);
                double ang = (float) (i + 1) / edges * 2.0f * Math.PI;
                float px = (float) Math.sin(ang) * rPad;
                float py = (float) Math.cos(ang) * rPad;
                pathFire2.lineTo(cx + px, cyBot - py);
            }
            pathFire2.close();

            mPaintFill.setColor(arrowFillColor);
            canvas.drawPath(pathFire1, mPaintFill);
            mPaintLine.setColor(arrowLineColor);
            mPaintLine.setStrokeWidth(5);
            canvas.drawPath(pathFire1, mPaintLine);
            mPaintFill.setColor(arrowFillColor);
            canvas.drawPath(pathFire2, mPaintFill);
            mPaintLine.setColor(arrowLineColor);
            mPaintLine.setStrokeWidth(5);
            canvas.drawPath(pathFire2, mPaintLine);
        }

        //#endregion ====================================================
    }
}
