/*
 * A custom Android view that draws the game screen and handles its touches, switching between a
 * controller pad while a game is running or over and a selection menu otherwise, based on the
 * shared state from BaseGame.state(). Both onDraw and onTouch first call updateUI, which copies
 * the local player, the local-player flag and the player count into the UI helper. The layout
 * listener calls sizeChanged, so the helper's rectangles match the current view size before they
 * are drawn or hit-tested. Touches go to one of three handlers: the controller handler feeds
 * pointers into the Controller and notifies the player, the selection handler maps rectangles from
 * listRectMap to menu actions, and the polygon handler drives PolygonHelper edit commands.
 * actionDown and actionUp pair a press with its release on the same target and time it, so TopBar
 * can tell long touches from short ones.
 */
package game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.BaseApplication;
import app.CoreApplication;

import game.geometry.PolygonHelper;

import java.util.Locale;

/**
 * The view is its own data source for drawing and touch: every rectangle it tests (rRightBar,
 * rControl, rIconWifi, listRectMap and so on) comes from uiHelper, so touch handling is only
 * correct after sizeChanged has run for the current size.
 */
public class ControlView extends View implements View.OnTouchListener {

    private static float ratioLbar = 0.1F;
    private static float ratioRbar = 0.1F;
    private static float ratioMid = 1.0F - 0.1F - 0.1F;
    private static float ratioRmid = 1.0F - 0.1F;
    private static float ratioTbar = 0.17F;
    private static float ratioBbar = 0.0F;
    private static float ratioHMid = 1.0F - 0.17F - 0.0F;
    private static float ratioBmid = 1.0F - 0.0F;

    /**
     * Touch Controller
     */
    private final Controller controller;
    /**
     * Used to add/check moves from touch view
     */
    private ServerPlayerInfo playerInfo;
    /**
     * UI helper
     */
    private final ServerGameHelper.ServerUIHelper uiHelper;
    /**
     * Rectangle used to draw the other players
     */
    private final RectF rectPac = new RectF();

    /**
     * Registers the layout listener before the Controller and UI helper are created. The helper
     * returned by BaseGame.helper() must be a ServerGameHelper.ServerUIHelper, or the cast throws
     * ClassCastException while the view is being built.
     */
    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /*
         * ControlView layout change listener to call sizeChanged()
         * when screen size or possition is changed
         */
        addOnLayoutChangeListener((view, left, top, right, bottom,
                                   oldLeft, oldTop, oldRight,
                                   oldBottom) -> {
            // All-zero bounds mean the view has not been laid out yet, so there is no size to pass
            // to the helper.
            if ((left == 0) && (top == 0) && (right == 0) && (bottom == 0)) {
                return;
            }
            // Identical old and new bounds mean nothing moved, so the helper is not recomputed on
            // layout passes that change nothing.
            if ((left == oldLeft) &&
                    (top == oldTop) &&
                    (right == oldRight) &&
                    (bottom == oldBottom)) {
                return;
            }
            // The size is applied before the player data is refreshed, and sizeChanged already
            // requests a redraw with the new rectangles.
            sizeChanged();
            updateUI();
        });

        // The controller belongs to this view; it is handed to a player only in connectToPlayer,
        // and touches update it whether or not a player is connected.
        controller = new Controller();
        // we need to set playerInfo for move recognition in onTouch()
        playerInfo = null;

        // create UI helper
        uiHelper = (ServerGameHelper.ServerUIHelper) BaseGame.helper().createUIHelper();
    }

    public GameHelper.UIHelper getUiHelper() {
        return uiHelper;
    }

    /**
     * Connect the controller to the local player
     *
     * @param playerInfo local player of this phone
     */
    public void connectToPlayer(ServerPlayerInfo playerInfo) {
        // playerInfo must be non-null, because its setController method is called right after.
        // updateUI later overwrites this field with the state's local player on every draw and
        // touch.
        this.playerInfo = playerInfo;
        // connect controller to playerinfo
        playerInfo.setController(controller);

    }

    /**
     * Reset controller to the inital state (touches are removed / no move in progress)
     */
    public void resetController() {
        // Drops all tracked pointers, so a gesture that was cut off does not leave the player
        // moving.
        controller.reset();
    }

    /**
     * Update UI Helper when player or bluetooth status is changed
     */
    public void updateUI() {
        // While the flag is false, a draw that comes in returns early instead of painting with a
        // half-updated helper.
        isDrawReady = false;
        CoreGame.activityUpdateUI();

        uiHelper.serverLocalPlayer = false;
        // The helper reads these values when it draws, so they are re-read from the game state on
        // every call rather than cached.
        uiHelper.serverLocalPlayer = BaseGame.state().isLocalPlayer();
        uiHelper.setPlayerInfo(BaseGame.state().getLocalPlayerInfo());
        // This replaces the player given to connectToPlayer, so controller changes are always sent
        // to whichever player the state reports as local.
        playerInfo = BaseGame.state().getLocalPlayerInfo();
        uiHelper.serverGamePlayers = BaseGame.state().getPlayers().size();
        isDrawReady = true;
    }

    /**
     * Screen size or position changed - update UI Helper with new size
     */
    void sizeChanged() {
        // sizeChanged recomputes the helper's layout for the new width and height and then forces
        // a redraw.
        isDrawReady = false;
        uiHelper.sizeChanged(getWidth(), getHeight());
        isDrawReady = true;
        invalidate();
    }

    /**
     * Guards onDraw while updateUI or sizeChanged are rewriting the helper; both set it back to
     * true when they finish.
     */
    boolean isDrawReady = true;

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isDrawReady) { // skip drawing while the UI helper is being updated
            return;
        }
        super.onDraw(canvas);
        // The helper is refreshed on every frame, so a change in game or Bluetooth state shows up
        // on the next draw without its own notification.
        updateUI(); // update UI helpers if game or BT state changes


        if (BaseGame.state().isGameRunning() || BaseGame.state().isGameOver()) {
            // draw controller
            uiHelper.drawGameController(canvas, controller);
            // Remote player icons are placed right to left. x starts at the inner control's right
            // edge and moves 5 margins left before each icon; y is fixed 5 margins below its top.
            // With right = 1000 and layoutMarginX = 4, the icons start at x = 980, 960 and so on.
            float x = uiHelper.rControlIn.right;
            float y = uiHelper.rControlIn.top + uiHelper.layoutMarginX * 5;
            // The icon radius is 20% of the bar height; each rectangle is 2 * rPac square and
            // centred vertically on y.
            float rPac = uiHelper.rBar.height() * 0.2f;

            for (ServerPlayerInfo player : BaseGame.state().getPlayerList()) {
                // Local players are not drawn here, and remote players whose game is not running
                // are skipped without using up a slot.
                if (player.isLocal()) {
                    continue;
                }
                if (player.isGameRunning()) {
                    x -= uiHelper.layoutMarginX * 5;
                    rectPac.left = x;
                    rectPac.top = y - rPac;
                    rectPac.right = x + 2 * rPac;
                    rectPac.bottom = y + rPac;
                    BaseGame.helper().drawPlayer(canvas, rectPac, player);
                }
            }

        } else {
             // draw game selection
            uiHelper.drawGameSelection(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The state is refreshed first so the routing below and the handlers use the current local
        // player and helper values.
        updateUI();
        boolean result = false;

        // game is running, controller can be used
        if (BaseGame.state().isGameRunning() || BaseGame.state().isGameOver()) {
            result = onTouchGameController(event);
        } else if (BaseGame.state().isGameSelection()) {
            // In selection state the polygon editor gets the first chance at the event; the menu
            // handler runs only if the polygon handler did not consume it.
            if (BaseGame.isPolygonDrawModeEnabled()) {
                result = onTouchPolygonMode(event);
            }
            if (!result) {
                result = onTouchGameSelection(event);
            }
            // consume ACTION_DOWN so that the following events are delivered
            if (!result) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    result = true;
                }
            }
        }
        return result;
    }

//---------------------------------------------------------
//  Game Controller touch handler
//---------------------------------------------------------

    /**
     * Touch the game controller - touch and move operations are processed
     *
     * @param event touch event
     * @return true if the event was handled
     */
    public boolean onTouchGameController(MotionEvent event) {
        // pointer event index related to this pointer
        int actionIndex = event.getActionIndex();
        // The id of the pointer that caused this event, used on release to free that pointer in
        // the controller.
        int pointerId = event.getPointerId(actionIndex);
        int eventAction = event.getActionMasked();
        // getX() and getY() without an index give the coordinates of pointer index 0, so the bar
        // hit tests below use the first finger's position.
        float ex = event.getX();
        float ey = event.getY();

        // Only the first finger down checks the right bar and the side bars; later fingers go
        // directly to the controller.
        if (eventAction == MotionEvent.ACTION_DOWN) {
            if (uiHelper.rRightBar.contains(ex, ey)) {
                // top right bar button
                if (BaseGame.state().showGameOverRestart()) {
                    // The restart press is recorded only while a restart is offered; the release
                    // in the same bar then calls TopBar(3).
                    actionDown(3);
                }
            } else {
                // any other touch
                BaseGame.state().touchControlView();
            }
            // These bar checks read the controller's dx and dy before this event is processed, so
            // they reflect the last processed position. Each branch consumes the event and skips
            // processTouchOrMove. Example for the left bar: dy = 0.5 gives floor(3.0) = 3, which
            // is logged.
            if (controller.getDx() < 0) {
                // left control bar
                int vyska = (int) Math.floor(controller.getDy() * 6);
                BaseApplication.logMsg(String.format(Locale.ENGLISH,
                        "left bar=%d", vyska));
                invalidate();
                return true;
            }
            // Right bar example: dy = 0.5 gives floor(2.5) = 2, which is logged.
            if (controller.getDx() > 1) {
                // right control bar
                int vyska = (int) Math.floor(controller.getDy() * 5);
                int hlasitost = (int) (255.0 * vyska / 4.0);
                BaseApplication.logMsg(String.format(Locale.ENGLISH,
                        "right bar=%d", vyska));
                invalidate();
                return true;
            }
            // A negative dy consumes the touch here, like the two side bars.
            if (controller.getDy() < 0) {
                // top control bar
                int rychlost = (int) Math.floor(controller.getDx() * 4);
                invalidate();
                return true;
            }
        }

        boolean result = false;
        switch (eventAction) {
            // There is no break, so a new pointer also runs the MOVE code and the controller picks
            // up the finger at once.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // there is new touch on controller pad,
                // refresh control view in order to display pointer
                invalidate();
            case MotionEvent.ACTION_MOVE:
                // move is processed also in case of ACTION_DOWN and ACTION_POINTER_DOWN
                controller.processTouchOrMove(event, uiHelper.rArrowsIn, uiHelper.rControlPadIn);
                // The player is told only when the controller reports a real change, so a finger
                // resting in one place does not send repeated updates.
                if (controller.isChanged()) {
                    // if playerInfo is connected (not null) start moving player in the game
                    if (playerInfo != null) {
                        playerInfo.controllerChanged();
                    }
                }
                invalidate();
                result = true;
                break;
            // Every kind of pointer end is treated as a release, including cancel and outside, so
            // the controller never keeps a stale pointer.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // A release in the right bar maps to action 3. actionUp starts the restart only if
                // the press was also recorded as 3; any other release counts as a plain touch of
                // the view.
                int action = -1;
                if (uiHelper.rRightBar.contains(ex, ey)) {
                    action = 3;
                }
                if (action >= 0) {
                    actionUp(action);
                } else {
                    BaseGame.state().touchControlView();
                }
                // release the pointer in controller
                controller.releasePointer(pointerId);
                if (controller.isChanged()) {
                    // if playerInfo is connected (not null) start moving player in the game
                    if (playerInfo != null) {
                        playerInfo.controllerChanged();
                    }
                }
                invalidate();
                result = true;
                break;
        }
        return result;
    }

//---------------------------------------------------------
//  Action TOP BAR
//---------------------------------------------------------

    int actionPressed = -1;
    /**
     * The press start time in milliseconds. 0 means no timed press is pending, which the selection
     * handler's MOVE case relies on.
     */
    long actionTimestamp = 0;

    /**
     * Records which target was pressed and when, for the matching actionUp.
     */
    private void actionDown(int index) {
        actionPressed = index;
        actionTimestamp = System.currentTimeMillis();
    }

    /**
     * TopBar runs only when the release target matches the press target. The duration is measured
     * from actionDown, so a press at t and a release at t + 2500 gives a long touch. The state is
     * always cleared, so a release cannot fire twice.
     */
    private void actionUp(int index) {
        if (index == actionPressed) {
            TopBar(index, System.currentTimeMillis() - actionTimestamp);
        }
        // reset action
        actionPressed = -1;
        actionTimestamp = 0;
    }

    /**
     * The direction is passed through unchanged to the helper's list scrolling; the swipe code
     * uses -1 for a drag to the right and 1 for a drag to the left.
     */
    private void swipeAction(int direction) {
        uiHelper.listScroll(direction);
    }

    /**
     * Top bar menu
     *
     * @param index index of the touched top bar item
     * @param ts       touch duration in milliseconds
     */
    public void TopBar(int index, long ts) {
        // a touch longer than 2 seconds is a long touch
        boolean longtouch = false;
        // The limit is strict: exactly 2000 ms is still a short touch.
        if (ts > 2000) {
            longtouch = true;
        }

        // Index 0 opens Wi-Fi settings, 1 Bluetooth settings, 2 requests a game start and 3
        // restarts. Any other index does nothing.
        if (index == 0) {
            // WiFi settings
            CoreApplication.getWifiConnector().showWifiSettings(longtouch);
        }
        if (index == 1) {
            // Bluetooth settings
            CoreApplication.getBluetoothConnector().showBluetoothSettings(longtouch);
        }
        if (index == 2) {
            // start selected new game
            BaseGame.state().requestStartGame();
        }
        // The restart offer is checked again at release time, so a press made while it was offered
        // does nothing if the offer has since gone.
        if (index == 3 && BaseGame.state().showGameOverRestart()) {
            // game over - restart game
            BaseGame.state().restartGame();
        }
    }

//---------------------------------------------------------
//  Touch operations in game selection mode
//---------------------------------------------------------

    private String getSelectedItemFromUIMap(float ex, float ey) {
        // Returns the first key whose rectangle contains the point, or null when none does. Where
        // rectangles overlap, the map's iteration order decides the result.
        String itemKey = null;

        for (String key : uiHelper.listRectMap.keySet()) {
            Rect rect = uiHelper.listRectMap.get(key);

            // The float coordinates are cast to int, which truncates, to match the integer Rect
            // test.
            if ((rect != null) && rect.contains((int) ex, (int) ey)) {
                return key;
            }
        }

        return itemKey;
    }

    /**
     * Runs on getAction(), not getActionMasked(), so pointer-down and pointer-up events of later
     * fingers match none of the cases and return false.
     */
    public boolean onTouchGameSelection(MotionEvent event) {
        float ex = event.getX();
        float ey = event.getY();
        boolean result = false;
        int action;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On press, the three icons record codes 0, 1 and 2 for the matching release,
                // while a press in rControl starts a possible swipe and records 123.
                if (uiHelper.rIconWifi.contains(ex, ey)) {
                    actionDown(0);
                    result = true;
                } else if (uiHelper.rIconBlue.contains(ex, ey)) {
                    actionDown(1);
                    result = true;
                } else if (uiHelper.rRightBar.contains(ex, ey)) {
                    actionDown(2);
                    result = true;
                } else if (uiHelper.rControl.contains(ex, ey)) {
                    swipeOn = true;
                    swipeStartX = ex;
                    swipeStartY = ey;
                    actionDown(123);
                }

                // The list lookup runs even after an icon hit, and it can change result and the
                // selection for the same press.
                String item = getSelectedItemFromUIMap(ex, ey);
                if (item != null) {
                    // The touched key is stored in the helper before the action runs; the
                    // exit-to-confirm case overwrites it.
                    uiHelper.mSelectedDeviceAddr = item;
                    Rect rect = uiHelper.listRectMap.get(item);
                    result = true;
                    // Each key is mapped to a code, then the code is dispatched. Codes 5 to 14 all
                    // forward the key string to processMenuFunction, and unknown keys get -1.
                    switch (item) {
                        case "local":
                            action = 0;
                            break;
                        case "polygon":
                            action = 1;
                            break;
                        case "bluetooth-scan":
                            action = 2;
                            break;
                        case "bluetooth-discoverable":
                            action = 3;
                            break;
                        case "game-exit-to-confirm":
                            action = 4;
                            break;
                        case "game-settings":
                            action = 5;
                            break;
                        case "game-exit":
                            action = 6;
                            break;
                        case "game-level":
                            action = 7;
                            break;
                        case "matrix-alien":
                            action = 8;
                            break;
                        case "matrix-korona":
                            action = 9;
                            break;
                        case "matrix-moucha":
                            action = 10;
                            break;
                        case "matrix-fish":
                            action = 11;
                            break;
                        case "matrix-meduza":
                            action = 12;
                            break;
                        case "test-structures-reset":
                            action = 13;
                            break;
                        case "test-structures-all":
                            action = 14;
                            break;
                        default:
                            action = -1;
                    }
                    switch (action) {
                        case 0:
                            // The row is split: when a local player exists, a touch within one
                            // row-height of the left edge changes its colour, and any other touch
                            // toggles the local player. With left = 100 and height = 60, x <= 160
                            // changes the colour.
                            if (BaseGame.state().isLocalPlayer() && ex <= rect.left + rect.height()) {
                                BaseApplication.playTone(44, 123);
                                BaseGame.state().changePlayerColor(BaseGame.state().getLocalPlayerInfo());
                            } else {
                                BaseGame.state().toggleLocalPlayer();
                                BaseApplication.playTone(96, 60);
                            }
                            break;
                        case 1:
                            BaseGame.state().togglePolygonMode();
                            BaseApplication.playTone(96, 60);
                            break;
                        case 2:
                            BaseApplication.getBluetoothConnector().startDiscovery();
                            break;
                        case 3:
                            BaseApplication.getBluetoothConnector().requestBluetoothDiscoverable();
                            break;
                        case 4:
                            // Exit needs a second tap: the first tap only moves the selection to
                            // the "game-exit" key, which is the item that is then processed as a
                            // menu function.
                            uiHelper.mSelectedDeviceAddr = "game-exit";
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            BaseGame.game().processMenuFunction(item);
                            break;
                        // Unknown keys do not count as handled unless the touch is inside the
                        // control list and processListTouch accepts it.
                        default:
                            result = false;
                            if (uiHelper.rControl.contains(ex, ey)) {
                                result = uiHelper.processListTouch(ex, ey);
                            }
                    }
                }
                // Presses return here, so the release logic below runs only for ACTION_UP or a
                // long-held move.
                invalidate();
                return result;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // A move at least 2000 ms after a recorded press leaves the switch and is handled
                // as a release, so a held icon fires as a long touch before the finger lifts.
                // actionUp then zeroes the timestamp, so later moves return early.
                if (actionTimestamp != 0 && System.currentTimeMillis() >= actionTimestamp + 2000) {
                    // long press is handled like a release
                    break;
                }
                return result;
            default:
                return result;
        }

        // The target is tested again at the release position; actionUp only acts when it matches
        // the pressed target.
        if (uiHelper.rIconWifi.contains(ex, ey)) {
            action = 0;
        } else if (uiHelper.rIconBlue.contains(ex, ey)) {
            action = 1;
        } else if (uiHelper.rRightBar.contains(ex, ey)) {
            action = 2;
        } else if (uiHelper.rControl.contains(ex, ey)) {
            action = 123;    // swipe
            if (swipeOn) {
                // A horizontal drag longer than 5 margins counts as a swipe and not a tap. With
                // layoutMarginX = 10, a release more than 50 px to the right of the start scrolls
                // with -1, and one more than 50 px to the left scrolls with 1.
                if (ex - swipeStartX > 5 * uiHelper.layoutMarginX) {
                    swipeAction(-1);
                    action = -1;
                } else if (swipeStartX - ex > 5 * uiHelper.layoutMarginX) {
                    swipeAction(1);
                    action = -1;
                }
                // Each press allows at most one swipe.
                swipeOn = false;
            }
        } else {
            action = -1;
        }
        if (action >= 0) {
            if (action == 123) {
                // A touch in the list that is not a swipe is passed to the helper as a tap at the
                // release position.
                result = uiHelper.processListTouch(ex, ey);
            } else {
                actionUp(action);
                result = true;
            }
        }
        return result;
    }

//---------------------------------------------------------
//  Touch operations in Polygon Mode
//---------------------------------------------------------

    boolean swipeOn = false;
    /**
     * Start point of the current press in rControl, set on ACTION_DOWN and compared on release.
     */
    float swipeStartX = 0;
    float swipeStartY = 0;

    /**
     * Also runs on getAction(). A press can change the edit mode, sync the highlighted command and
     * then run the touched polygon item. A move steers an active vertex move, and a release stops
     * it.
     */
    public boolean onTouchPolygonMode(MotionEvent event) {
        float ex = event.getX();
        float ey = event.getY();

        boolean result = false;
        PolygonHelper polygonHelper = BaseGame.polygonHelper();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // right bar
                if (uiHelper.rRightBar.contains(ex, ey)) {
                    // Each press in the right bar steps the polygon edit mode before the command
                    // is read below, so the highlight shows the new mode.
                    polygonHelper.polygonEditModeIncrement();
                    BaseApplication.playTone(96, 60);
                }

                // The highlighted key first follows the current command; the item handlers below
                // may then override it.
                if (polygonHelper.getCommand() == PolygonHelper.Command.NOTHING) {
                    uiHelper.mSelectedDeviceAddr = "";
                }
                if (polygonHelper.getCommand() == PolygonHelper.Command.ADD_VERTEX) {
                    uiHelper.mSelectedDeviceAddr = "polygon-add-vertex";
                }
                if (polygonHelper.getCommand() == PolygonHelper.Command.DELETE_VERTEX) {
                    uiHelper.mSelectedDeviceAddr = "polygon-delete-vertex";
                }
                if (polygonHelper.getCommand() == PolygonHelper.Command.MOVE_VERTEX) {
                    uiHelper.mSelectedDeviceAddr = "polygon-move-vertex";
                }

                // convert screen touch position to UI Map item id
                String item = getSelectedItemFromUIMap(ex, ey);
                Rect rect = uiHelper.listRectMap.get(item);

                // Only a hit on a listed item sets result. Otherwise false is returned and onTouch
                // also passes the press to onTouchGameSelection.
                if (item != null && rect != null) {
                    result = true;
                    switch (item) {
                        case "polygon":
                            // Leaving polygon mode clears any vertex move in progress, so later
                            // moves are not taken as arrow steering.
                            polygonHelper.polygonVertexMove = false;
                            BaseGame.state().togglePolygonMode();
                            BaseApplication.playTone(96, 60);
                            break;

                        case "polygon-save":
                            if (polygonHelper.savePolygon()) {
                                uiHelper.mSelectedDeviceAddr = "";
                                polygonHelper.setCommand(PolygonHelper.Command.NOTHING);
                                BaseApplication.playTone(96, 60);
                            }
                            break;

                        case "polygon-cancel":
                            if (polygonHelper.cancelPolygon()) {
                                uiHelper.mSelectedDeviceAddr = "";
                                polygonHelper.setCommand(PolygonHelper.Command.NOTHING);
                                BaseApplication.playTone(96, 60);
                            }
                            break;

                        case "polygon-delete":
                            if (polygonHelper.deletePolygon()) {
                                // Unlike save and cancel, delete keeps its own key highlighted and
                                // does not reset the command.
                                uiHelper.mSelectedDeviceAddr = item;
                                BaseApplication.playTone(96, 60);
                            }
                            break;

                        case "polygon-type":
                            if (polygonHelper.polygonType()) {
                                uiHelper.mSelectedDeviceAddr = "";
                                polygonHelper.setCommand(PolygonHelper.Command.NOTHING);
                                BaseApplication.playTone(96, 60);
                            }
                            break;

                        case "polygon-prev":
                            if (polygonHelper.prevPolygon()) {
                                polygonHelper.setCommand(PolygonHelper.Command.NOTHING);
                                BaseApplication.playTone(96, 60);
                            }
                            break;

                        case "polygon-next":
                            if (polygonHelper.nextPolygon()) {
                                // If adding vertices was active, it stays active on the next
                                // polygon and its key stays highlighted; any other command is
                                // reset to NOTHING.
                                if (polygonHelper.getCommand() == PolygonHelper.Command.ADD_VERTEX) {
                                    polygonHelper.setCommand(PolygonHelper.Command.ADD_VERTEX);
                                    uiHelper.mSelectedDeviceAddr = "polygon-add-vertex";
                                } else {
                                    polygonHelper.setCommand(PolygonHelper.Command.NOTHING);
                                    uiHelper.mSelectedDeviceAddr = "";
                                }

                                BaseApplication.playTone(96, 60);
                            }
                            break;

                        case "polygon-add-vertex":
                            if (polygonHelper.addVertex()) {
                                uiHelper.mSelectedDeviceAddr = item;
                                BaseApplication.playTone(96, 60);
                            }
                            break;
                        case "polygon-delete-vertex":
                            if (polygonHelper.deleteVertex()) {
                                uiHelper.mSelectedDeviceAddr = item;
                                BaseApplication.playTone(96, 60);
                            }
                            break;
                        case "polygon-move-vertex":
                            if (polygonHelper.moveVertex()) {
                                uiHelper.mSelectedDeviceAddr = item;
                                BaseApplication.playTone(96, 60);
                            }
                            break;
                        case "polygon-move-cancel":
                            if (polygonHelper.getCommand() == PolygonHelper.Command.MOVE_VERTEX) {
                                uiHelper.mSelectedDeviceAddr = "";
                                polygonHelper.setCommand(PolygonHelper.Command.NOTHING);
                                BaseApplication.playTone(96, 60);
                            }
                            break;
                        case "polygon-select-vertex":
                            if (polygonHelper.moveVertexEnabled()) {
                                // The left edge is moved to the centre, so next is true only for a
                                // touch in the right half. With left = 0 and right = 200, left
                                // becomes 100 and x = 150 selects the next vertex.
                                rect.left = rect.centerX();
                                boolean next = rect.contains((int) ex, (int) ey);
                                polygonHelper.selectVertex(next);
                                BaseApplication.playTone(44, 40);
                            }
                            break;
                        case "polygon-move-arrows":
                            if (polygonHelper.moveVertexSelected()) {
                                polygonHelper.polygonVertexMove = true;
                                // The touch is converted to 0..1 coordinates inside the arrows
                                // rectangle; with left = 100 and width = 200, ex = 150 gives 0.25.
                                // Pointer slot 0 is always used for this single arrow press.
                                polygonHelper.polygonVertexMoveDirection
                                        = uiHelper.polygonModeArrows.getButtonFromTriangles(
                                        (ex - rect.left) / rect.width(), (ey - rect.top) / rect.height());
                                uiHelper.polygonModeArrows.setPointerButton(0,
                                        polygonHelper.polygonVertexMoveDirection);

                                BaseApplication.playTone(96, 60);
                                invalidate();
                            }
                            break;
                        default:
                            if (uiHelper.rControl.contains(ex, ey)) {
                                uiHelper.processListTouch(ex, ey);
                            }
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Steering only happens after a press on the arrows set polygonVertexMove.
                if (polygonHelper.polygonVertexMove) {
                    Rect arrowsRect = uiHelper.listRectMap.get("polygon-move-arrows");
                    if (arrowsRect != null) {
                        Controller.Button oldButton = polygonHelper.polygonVertexMoveDirection;

                        Controller.Button newButton =
                                uiHelper.polygonModeArrows.getButtonFromTriangles(
                                        (ex - arrowsRect.left) / arrowsRect.width(), (ey - arrowsRect.top) / arrowsRect.height());

                        // The button is swapped only when the finger crosses into another
                        // triangle, so small moves inside one arrow do not redraw.
                        if (oldButton != newButton) {
                            uiHelper.polygonModeArrows.releasePointer(0);
                            uiHelper.polygonModeArrows.setPointerButton(0, newButton);
                            polygonHelper.polygonVertexMoveDirection = newButton;
                            invalidate();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Slot 0 is always released on lift. The event counts as handled only if a vertex
                // move was active and has now stopped.
                uiHelper.polygonModeArrows.releasePointer(0);
                if (polygonHelper.polygonVertexMove) {
                    polygonHelper.stopVertexMove();
                    invalidate();
                    result = true;
                }
                break;
        }
        return result;
    }

}
