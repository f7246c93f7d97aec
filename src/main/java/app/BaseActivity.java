/*
 * Hosts the game screen. On creation it returns control to the loader when the game is not yet
 * initialized; otherwise it registers itself with BaseGame, wires the game, score and control
 * views, loads configuration, and starts two main-thread Handler loops that call iterate().
 * iterate() consumes the static layout and score-view flags set elsewhere, blinks the Bluetooth
 * discovery LED, advances the game state and redraws views on a fixed cadence. A MediaRouter
 * callback moves rendering onto a secondary display through a presentation when a live-video route
 * offers one, and back to the local GameView otherwise. The battery receiver and orientation
 * listener start in onResume and stop in onStop, where configuration is saved to shared
 * preferences and to a text file on external storage.
 */
package app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.preference.PreferenceManager;

import cz.broukpytlik.neonbase.R;

import display.GameGLRenderer;
import display.ProjectPresentation;

import game.BaseGame;
import game.ControlView;
import game.GameView;
import game.ScoreView;
import game.ServerPlayerInfo;
import game.geometry.Polygon;
import game.geometry.PolygonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import network.BluetoothConnector;

@SuppressLint({"CutPasteId"})
public class BaseActivity extends CoreActivity {
    final static public boolean enableBitmapProjection = false;
    // Gates GameOrientationEventListener: while false, onOrientationChanged returns without
    // touching the requested orientation or mLastRotation.
    public static boolean enableReverseRotation = false;
    final static public boolean debugLogMotion = false;
    final static public boolean debugLogDraw = false;
    // Lets the visible-only block of iterate() (tick counting and LED blinking) run while the
    // activity is hidden.
    public static boolean debugIterateOnPause = false;
    // Static, so any code can request a relayout without an activity reference; iterate() calls
    // mainLayout() on every tick while this is true.
    private static boolean updateMainLayout = false;
    // One-shot flag: iterate() invalidates the score view and clears it on the next tick.
    private static boolean updateScoreView = false;
    OrientationEventListener orientationEventListener = null;
    DisplayManager.DisplayListener mDisplayListener = null;
    private MediaRouter mediaRouter;
    private ProjectPresentation mPresentation;
    private GameGLRenderer glRenderer = null;

    public static void setUpdateMainLayout(boolean update) {
        updateMainLayout = update;
    }

    public static void updateScoreView() {
        updateScoreView = true;
    }

    public GameGLRenderer getGlRenderer() {
        return glRenderer;
    }

    // Keeps textures in step with the renderer. Replacing one renderer with another deinitializes
    // helper and game textures, then reinitializes game textures. Clearing to null only
    // deinitializes. Setting the first renderer only initializes. Passing the same renderer, or
    // null while none is set, does no texture work.
    public void setGlRenderer(GameGLRenderer glRenderer) {
        if (this.glRenderer != glRenderer && this.glRenderer != null && glRenderer != null) {
            BaseApplication.logMsg("BaseActivity.setGlRenderer() overwriting previous glRenderer!");
            BaseGame.helper().deinitTextures();
            BaseGame.game().deinitTextures();
            BaseGame.game().initTextures();
        } else if (this.glRenderer != null && glRenderer == null) {
            BaseGame.helper().deinitTextures();
            BaseGame.game().deinitTextures();
        } else if (this.glRenderer == null && glRenderer != null) {
            BaseGame.game().initTextures();
        }
        this.glRenderer = glRenderer;
    }

    public long timerIterTime = 0;

    // A no-argument Handler binds to the looper of the constructing thread, so iterate() runs on
    // the main thread here.
    private Handler timerIterateHandler = new Handler();
    private Runnable timerIterateRunnable = new Runnable() {
        public void run() {
            iterate();
        }
    };

    // Posts one extra iterate() after delay milliseconds. Each call queues another run, so
    // repeated calls add runs rather than merging them.
    public void postIterateHandler(int delay) {
        timerIterateHandler.postDelayed(timerIterateRunnable, delay);
    }

    private Handler timerCtlviewHandler = new Handler();
    // Self-repeating loop: it re-posts itself every 111 ms before iterating, and it runs until
    // onDestroy removes it.
    private Runnable timerCtlviewRunnable = new Runnable() {
        public void run() {
            timerCtlviewHandler.postDelayed(this, 111);
            iterate();
        }
    };

    // Forwards to the control view; this is a no-op until onCreate has assigned controlView.
    public void connectToPlayer(ServerPlayerInfo serverPlayerInfoSelected) {
        ControlView ctlView = controlView;
        if (ctlView != null) {
            controlView.connectToPlayer(serverPlayerInfoSelected);
        }
    }

    public void resetController() {
        ControlView ctlView = controlView;
        if (ctlView != null) {
            controlView.resetController();
        }
    }

    private GameView gameView = null;
    private ScoreView scoreView = null;
    private ControlView controlView = null;

    // Last orientation quadrant, 0 to 3, used so setRequestedOrientation fires only when the
    // quadrant changes.
    private int mLastRotation = 0;
    private class GameOrientationEventListener extends OrientationEventListener {
        GameOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Orientation is in degrees, 0 to 359, or -1 when unknown. The checks overlap at the
         * boundaries, and the later one wins: 45 gives 1, 135 gives 2, 225 gives 3, and 315 gives
         * 3. A value of -1 matches none, so rot keeps mLastRotation and nothing changes.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            int rot = mLastRotation;
            if (BaseActivity.enableReverseRotation) {
                if (orientation >= 315 || (orientation <= 45 && orientation >= 0)) {
                    rot = 0;
                }
                if (orientation >= 45 && orientation <= 135) {
                    rot = 1;
                }
                if (orientation >= 135 && orientation <= 225) {
                    rot = 2;
                }
                if (orientation >= 225 && orientation <= 315) {
                    rot = 3;
                }
                // Quadrant 0 (sensor near 0 degrees) requests reverse portrait and quadrant 2
                // requests portrait, so the screen is flipped against the reported tilt.
                if (rot != mLastRotation) {
                    switch (rot) {
                        case 0:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        case 1:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case 2:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case 3:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                    }
                    ControlView ctlview = (ControlView) findViewById(R.id.control_view);
                    ViewGroup vg = (ViewGroup) ctlview.getParent();
                    if (rot == 0 || rot == 2) {
                        vg.setRotation(180);
                    }
                    if (rot == 1 || rot == 3) {
                        vg.setRotation(180);
                    }
                    vg.requestLayout();
                }
                mLastRotation = rot;
            }
        }
    }

    private final PowerConnectionReceiver powerConnectionReceiver = new PowerConnectionReceiver();
    private class PowerConnectionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Returns before any equals() call, which would otherwise fail on a null action.
            if (intent.getAction() == null) return;
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                batteryCharging = true;
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                batteryCharging = false;
            }
            // The sticky battery broadcast treats both a charging and a full status as charging; a
            // missing status (-1) counts as not charging.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                batteryCharging = state == BatteryManager.BATTERY_STATUS_CHARGING
                        || state == BatteryManager.BATTERY_STATUS_FULL;
            }
            // Level and scale are read from every action. Power connect and disconnect intents
            // lack them, so the -1 defaults skip the update. Example: level 3, scale 4 gives 75.0;
            // scale 0 is rejected before the division.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                batteryLevel = (((float)level) * 100) / scale;
            }
        }
    };

    // Percentage, 0 to 100. It stays 0 until a broadcast carrying level and scale arrives.
    private float batteryLevel = 0;
    private boolean batteryCharging = false;

    public float getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    // Logs each attached display with its index, for example "Display 1: ...", for diagnosing
    // presentation routing.
    public void listDisplays() {
        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        for (int i = 0; i < displays.length; i++) {
            Display disp = displays[i];
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Display %d: %s\n", i, disp.toString()), true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.logMsg("BaseActivity.onCreate()");

        // Locking the application instance makes the initialization check and setActivity atomic
        // with respect to other code holding the same lock.
        synchronized (BaseApplication.instance()) {
            if (!BaseGame.isInitialized()) {
                BaseGame.setActivity(null);
                // super.onCreate must run even on this early-exit path, because the activity
                // finishes immediately after the loader is started.
                super.onCreate(savedInstanceState);
                LoaderActivity.startNextActivity(false);
                finish();
                return;
            }
            if (BaseApplication.loaderActivity() != null) {
                BaseApplication.setLoaderActivity(null);
            }

            BaseGame.setActivity(this);
        }

        // Locale settings are applied before super.onCreate and before the layout is inflated
        // below.
        BaseApplication.instance().changeLocaleBySettings(getBaseContext());

        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_control);

        // log visibility
        ScrollView scrollview = (ScrollView) findViewById(R.id.log_scroll);
        EditText logtext = (EditText) findViewById(R.id.log_text);
        BaseApplication.logListAttach(scrollview, logtext);
        // TYPE_NULL keeps the soft keyboard from opening for the log field, so it only displays
        // text.
        logtext.setRawInputType(InputType.TYPE_NULL);

        gameView = findViewById(R.id.game_view);
        gameView.firstDisplay = true;
        gameView.initRenderer();

        scoreView = findViewById(R.id.score_view);
        // Stays hidden until updateContents makes it visible.
        scoreView.setVisibility(View.INVISIBLE);
        // Each view handles its own touches.
        scoreView.setOnTouchListener(scoreView);
        controlView = findViewById(R.id.control_view);
        controlView.setOnTouchListener(controlView);
        BaseApplication.getControlHandler().setGameController(BaseGame.game());

        mediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);

        "230f495db4785163".equals(getAndroidID());

        // Only created here; it is enabled in onResume, and only if the device can detect
        // orientation.
        orientationEventListener = new  GameOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);

        // Raises the main thread to the highest priority its thread group permits.
        Thread currentThread = Thread.currentThread();
        ThreadGroup tg = currentThread.getThreadGroup();
        if (tg != null) {
            // set MAX thread group priority
            currentThread.setPriority(tg.getMaxPriority());
        }

        listDisplays();
        loadConfiguration();
        requestMainLayout();

        // The static flag makes the demo start once per process, not on every activity
        // re-creation.
        if (BaseApplication.firstTime) {
            BaseApplication.firstTime = false;
            BaseGame.state().startDemo();
        }

        // Empty hook for subclasses; it runs after all setup and before the timers start.
        afterOnCreate();

        // First iterate() runs as soon as the queue allows; the 111 ms loop joins after 666 ms.
        timerIterateHandler.postDelayed(timerIterateRunnable, 0);
        timerCtlviewHandler.postDelayed(timerCtlviewRunnable, 666);
    }

    public void afterOnCreate() {

    }

    @Override
    protected void onResume() {
        CoreApplication.logMsg("BaseActivity.onResume()");

        super.onResume();

        // Registering first lets updatePresentation pick up a route that is already selected and
        // hear later route changes.
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mediaRouterCallback);
        updatePresentation();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registering for the sticky BATTERY_CHANGED broadcast delivers its current value right
        // away, so battery fields refresh soon after resume.
        registerReceiver(powerConnectionReceiver, ifilter);

        if (orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        } else{
            orientationEventListener.disable();
        }

        BaseGame.state().activityResume();
    }

    // Route callbacks are removed first, so no presentation changes arrive while paused.
    @Override
    protected void onPause() {
        CoreApplication.logMsg("BaseActivity.onPause()");

        mediaRouter.removeCallback(mediaRouterCallback);
        updateContents();
        gameView.onPause();

        BaseGame.state().activityPause();

        super.onPause();
    }

    @Override
    protected void onStop() {
        CoreApplication.logMsg("BaseActivity.onStop()");

        // Matches the registration in onResume; the orientation listener is paired the same way.
        unregisterReceiver(powerConnectionReceiver);
        orientationEventListener.disable();

        BaseGame.state().activityStop();
        // Configuration is persisted on every stop, not only at destroy.
        saveConfiguration();
        // Dismiss the presentation when the activity is not visible.
        if (mPresentation != null) {
            CoreApplication.logMsg("Dismissing presentation because the activity is no longer visible.");
            mPresentation.dismiss();
            mPresentation = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CoreApplication.logMsg("BaseActivity.onDestroy()");

        // Without removal, the queued runnables would keep calling iterate() on a destroyed
        // activity.
        timerCtlviewHandler.removeCallbacks(timerCtlviewRunnable);
        timerIterateHandler.removeCallbacks(timerIterateRunnable);
        BaseGame.setActivity(null);

        super.onDestroy();
    }

    // A missing route or a route without a presentation display yields null, which dismisses any
    // current presentation. A new presentation is only created here; updateContents shows it.
    private void updatePresentation() {
        // Get the current route and its presentation display.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(
                MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;

        // Dismiss the current presentation if the display has changed.
        if (mPresentation != null && mPresentation.getDisplay() != presentationDisplay) {
            CoreApplication.logMsg("Dismissing presentation because the current route no longer "
                    + "has a presentation display.");
            mPresentation.dismiss();
            mPresentation = null;
        }

        // Show a new presentation if needed.
        if (mPresentation == null && presentationDisplay != null) {
            CoreApplication.logMsg("Showing presentation on display: " + presentationDisplay);
            mPresentation = new ProjectPresentation(this, presentationDisplay);
            mPresentation.setOnDismissListener(mOnDismissListener);
        }

        // Update the contents playing in this activity.
        updateContents();
    }

    public boolean isPresentation() {
        return mPresentation != null;
    }

    // Presentation mode hides and pauses the local GameView and shows the presentation's surface.
    // If the display vanished, the reference is dropped, the surface steps are skipped, and the
    // local view stays hidden until a later call takes the else branch.
    private void updateContents() {
        if (mPresentation != null) {
            gameView.setVisibility(View.INVISIBLE);
            gameView.onPause();
            try {
                mPresentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                CoreApplication.logMsg("Couldn't show presentation!  Display was removed in "
                        + "the meantime." + ex.getMessage());
                mPresentation = null;
            }
            if (mPresentation != null) {
                mPresentation.getSurfaceView().setVisibility(View.VISIBLE);
                mPresentation.getSurfaceView().onResume();
            }
            scoreView.setVisibility(View.VISIBLE);
        } else {
            scoreView.setVisibility(View.VISIBLE);
            gameView.setVisibility(View.VISIBLE);
            gameView.onResume();
        }
        // The score view over the game takes touches only while the game view is on a presentation.
        scoreView.setEnabled(mPresentation != null);

        // The relayout happens on the next iterate() tick.
        requestMainLayout();
    }

    // Unlike updateContents, this leaves the local GameView hidden and paused as well.
    public void stopProjection() {
        if (mPresentation != null) {
            CoreApplication.logMsg("Dismissing presentation because the activity ends.");
            mPresentation.dismiss();
            mPresentation = null;
        }

        gameView.setVisibility(View.INVISIBLE);
        gameView.onPause();
    }

    /**
     * Listens for when presentations are dismissed.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The identity check keeps a dismissal of an older presentation, already
                    // replaced in updatePresentation, from clearing the current one.
                    if (dialog == mPresentation) {
                        CoreApplication.logMsg("Presentation was dismissed.");
                        mPresentation = null;
                        updateContents();
                    }
                }
            };

    // All three route events recompute the presentation from the currently selected route.
    private final MediaRouter.SimpleCallback mediaRouterCallback =
            new MediaRouter.SimpleCallback() {
                @Override
                public void onRouteSelected(MediaRouter router, int type,
                                            MediaRouter.RouteInfo info) {
                    CoreApplication.logMsg("onRouteSelected: type=" + type + ", info=" + info);
                    updatePresentation();
                }

                @Override
                public void onRouteUnselected(MediaRouter router, int type,
                                              MediaRouter.RouteInfo info) {
                    CoreApplication.logMsg("onRouteUnselected: type=" + type + ", info=" + info);
                    updatePresentation();
                }

                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router,
                                                              MediaRouter.RouteInfo info) {
                    CoreApplication.logMsg("onRoutePresentationDisplayChanged: info=" + info);
                    updatePresentation();
                }
            };

    // Synchronized on the activity, like iterate's flag checks. The null checks cover layouts
    // lacking these ids. Log visibility follows the global flag.
    public synchronized void mainLayout() {
        EditText logtext = (EditText) findViewById(R.id.log_text);
        if (logtext != null) {
            logtext.setVisibility(BaseApplication.enableLogVisibility ? View.VISIBLE : View.INVISIBLE);
        }
        ControlView ctlview = (ControlView) findViewById(R.id.control_view);
        ViewGroup vg = null;
        if (ctlview != null) {
            vg = (ViewGroup) ctlview.getParent();
        }
        if (ctlview != null) {
            ctlview.requestLayout();
        }
    }

    // Only sets the flag; the work runs on the main thread at the next iterate() tick.
    public synchronized void requestMainLayout() {
        updateMainLayout = true;
    }

    // Counts ticks only while visible, or while debugIterateOnPause is set; it drives the LED
    // blink and the redraw cadence.
    public int iterations = 0;
    // Previous discoverable state, used to detect when discovery starts.
    private boolean oldBtDiscoverable = false;

    // Called from both Handler loops and from postIterateHandler, all on the main thread.
    public void iterate() {
        synchronized (this) {
            if (updateMainLayout) {
                mainLayout();
            }
        }
        synchronized (this) {
            if (updateScoreView) {
                scoreView.invalidate();
                updateScoreView = false;
            }
        }
        if (isActivityVisible() || debugIterateOnPause) {
            iterations++;

            boolean ledState = false;
            if (BaseApplication.getBluetoothConnector() != null) {
                if (oldBtDiscoverable != BaseApplication.getBluetoothConnector().isDiscoverable()) {
                    // Resetting the count when discovery turns on starts the blink at the
                    // beginning of its cycle.
                    if (!oldBtDiscoverable) {
                        iterations = 0;
                    }
                    oldBtDiscoverable = BaseApplication.getBluetoothConnector().isDiscoverable();
                }
                if (BaseApplication.getBluetoothConnector().isDiscoverable()) {
                    // LED is on for 7 of every 161 ticks: iterations 0-6 on, 7-160 off, 161-167 on
                    // again.
                    if (iterations % 161 < 7) ledState = true;
                }
                // The control view is redrawn only when the LED state flips, not on every tick.
                if (BluetoothConnector.bluetoothDiscoveringLEDState != ledState) {
                    BluetoothConnector.bluetoothDiscoveringLEDState = ledState;
                    if (controlView != null) {
                        controlView.invalidate();
                    }
                }
            }
        }
        // Game state advances on every tick, visible or not.
        BaseGame.state().iterate();

        // Because iterations only advances while visible, a count paused on a multiple of 7 makes
        // these redraws happen on every tick.
        if (iterations % 7 == 0) {
            scoreView.invalidate();
        }
        // Control view redraws every 7th tick, or every 3rd while paused or over. For example,
        // tick 9 redraws only when paused or over, and 14 always redraws.
        if (iterations % 7 == 0
                || (iterations % 3 == 0 && (BaseGame.state().isGamePaused() || BaseGame.state().isGameOver()))
           ) {
            controlView.invalidate();
        }
    }

    public void repaintControlView() {
        controlView.invalidate();
    }

    public ControlView getControlView() {
        return controlView;
    }

    // The trailing slash lets callers append bare file names, as getConfigFilename and
    // loadConfiguration do.
    public String getConfigPath() {
        File root = Environment.getExternalStorageDirectory();
        return root.getAbsolutePath() + "/" + BaseApplication.instance().getConfigDirectory() + "/";
    }

    public File getConfigFilename() {
        String filename = getConfigPath() + "preferences.txt";
        return new File(filename);
    }

    // The timestamp has hour resolution, so backups in the same hour overwrite one file, such as
    // backup-YYYY-MM-DD_14.txt. It goes under neonproject on external storage, not under the
    // config path.
    public File getBackupFilename() {
        File root = Environment.getExternalStorageDirectory();
        String tm = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.ENGLISH).format(new Date());
        String name = String.format("backup-%s.txt", tm);
        String filename = root.getAbsolutePath() + "/neonproject/" + name;
        return new File(filename);
    }

    // Parent directories are created first so the output stream can open. Try-with-resources
    // closes both streams; an IOException is only printed, so callers never see a failure.
    public void backupConfig() {
        getBackupFilename().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(getConfigFilename());
            OutputStream out = new FileOutputStream(getBackupFilename())) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // When the file is missing, it is created from the raw default_preferences resource and
    // loaded, with version and shortcutAdded stripped, then written back. An existing file is
    // loaded directly. Each failure falls back to the default shared preferences.
    private SharedPreferences loadPreferences() {

        File configfile = getConfigFilename();
        // Records the last step reached, so the log shows where it failed: err=3 means a copy
        // write threw, and err=7 means writing the file back threw.
        int err = 0;

        if (!configfile.exists()) {
            try {     //copy defaults to new file
                File neonprojdir = new File(getConfigPath());
                if (!neonprojdir.exists()) {
                    neonprojdir.mkdirs();
                }
                configfile.createNewFile();
                FileOutputStream outstream = new FileOutputStream(configfile);
                Resources res = getResources();
                InputStream inputstream = res.openRawResource(R.raw.default_preferences);
                err = 1;
                byte buf[] = new byte[1024];
                int len;
                err = 2;
                while ((len = inputstream.read(buf)) != -1) {
                    err = 3;
                    outstream.write(buf, 0, len);
                    err = 4;
                }
                inputstream.close();
                outstream.close();
                err = 5;

                // Loads into the activity's own preferences file, separate from the default shared
                // preferences that saveConfiguration writes.
                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
                if (!Preferences.loadSharedPreferencesFromFile(sharedPref, configfile)) {
                    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                }

                err = 6;

                SharedPreferences.Editor editor = sharedPref.edit();
                // Dropping these keys makes loadConfiguration see shortcutAdded as false, so the
                // shortcut is added on the first run from fresh defaults.
                editor.remove("version");
                editor.remove("shortcutAdded");
                editor.apply();

                err = 7;
                Preferences.saveSharedPreferencesToFile(sharedPref, configfile);

                return sharedPref;

            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH,"Reading file preferences: err=%d, %s", err, e.getMessage()));
                err = 8;
                // If this fallback also throws, control falls through to the existing-file path
                // below, with err=9.
                try {
                    //default
                    return PreferenceManager.getDefaultSharedPreferences(this);
                } catch (Exception e2) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH,"Reading default shared preferences: err=%d, %s", err, e2.getMessage()));
                }
            }

        }

        err = 9;
        try {
            //file
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

            err = 10;

            if (!Preferences.loadSharedPreferencesFromFile(sharedPref,configfile)) {
                sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            }
            return sharedPref;
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"Reading default shared preferences (2): err=%d, %s", err, e.getMessage()));
            return PreferenceManager.getDefaultSharedPreferences(this);
        }
    }


    // Marker files only need to exist. polygon-enable is checked after polygon-disable, so if both
    // exist, polygon drawing ends up allowed.
    public void loadConfiguration() {
        String filename = getConfigPath() + "polygon-disable.txt";
        File file = new File(filename);
        if (file.exists()) {
            BaseGame.polygonDrawModeAllowed = false;
        }

        filename = getConfigPath() + "polygon-enable.txt";
        file = new File(filename);
        if (file.exists()) {
            BaseGame.polygonDrawModeAllowed = true;
        }

        filename = getConfigPath() + "disable-moon.txt";
        file = new File(filename);
        if (file.exists()) {
            BaseGame.ENABLE_MOON = false;
        }

        //SCENE_POLY_DELAY_MULTIPLE
        filename = getConfigPath() + "polygon-stay-longer.txt";
        file = new File(filename);
        if (file.exists()) {
            BaseGame.SCENE_POLY_DELAY_MULTIPLE = 3f;
        }

        SharedPreferences sharedPref;
        sharedPref = loadPreferences();

        // The run count is incremented here and persisted by saveConfiguration.
        int appRuns = sharedPref.getInt("appRuns",0);

        setAppRuns(appRuns+1);
        CoreApplication.logMsg("BaseActivity: " + "appRuns=" + getAppRuns());

        String version = sharedPref.getString("version", "");
        boolean shortcutAdded = sharedPref.getBoolean("shortcutAdded", false);
        // The stored version defaults to "", so a missing version counts as changed and re-adds
        // the shortcut.
        if (!shortcutAdded || !version.equals(getAppVersion())) {
            addShortcut();
            setShortcutAdded(true);
        }

        boolean localPlayerEnabled = sharedPref.getBoolean("localPlayerEnabled", false);
        BaseGame.state().setLocalPlayer(localPlayerEnabled);

        // Polygons are cleared before loading. Keys are 1-based, Polygon1 to PolygonN, and are
        // read only in neon mode. Empty entries are skipped, so loaded indexes can close up.
        BaseGame.polygonHelper().getPolygons().clear();
        int polygonCount = 0;
        if (BaseGame.isNeon()) {
            polygonCount = sharedPref.getInt("PolygonCount", 0);
        }
        for (int i = 1; i <= polygonCount; i++) {
            String polyName = "Polygon" + i;
            String polyPlacesName = "PolygonPlaces" + i;
            String polyTypeName = "PolygonType" + i;
            String polyStr = sharedPref.getString(polyName, "");
            String polyPlacesStr = sharedPref.getString(polyPlacesName, "none");
            int polyType = sharedPref.getInt(polyTypeName, 0);
            if (!polyStr.isEmpty()) {
                BaseGame.polygonHelper().addPolygonFromString(polyStr, polyPlacesStr, polyType);
            }
        }

        // The single legacy polyPoints key is read only when the indexed keys produced no polygon.
        if (BaseGame.polygonHelper().getPolygons().isEmpty() && sharedPref.contains("polyPoints")) {
            String polyPointsStr = sharedPref.getString("polyPoints", "none");
            if (!polyPointsStr.isEmpty()) {
                BaseGame.polygonHelper().addPolygonFromString(polyPointsStr, "", 0);
            }
        }

        // Guarantees at least one polygon, an empty one in add-vertex mode, so that index 0 exists
        // for setActivePolygon(0).
        if (BaseGame.polygonHelper().getPolygons().size() == 0) {
            BaseGame.polygonHelper().addNewPolygon();
            BaseGame.polygonHelper().setCommand(PolygonHelper.Command.ADD_VERTEX);
        }
        BaseGame.polygonHelper().setActivePolygon(0);

        BaseGame.GAME_LEVEL = sharedPref.getInt("gameLevel", 0);

        // These flags come from the application's preferences, not from sharedPref loaded above.
        BaseGame.SHOW_PROJECTION_BACKGROUND = CoreApplication.instance().getPreferenceBoolean("secondary_display_background", false);
        BaseGame.SHOW_DEBUG_INFO = CoreApplication.instance().getPreferenceBoolean("debug_info", false);
        BaseGame.SHOW_DEBUG_INFO_VIS = CoreApplication.instance().getPreferenceBoolean("debug_info_vis", false);
        BaseGame.SHOW_TARGET_VIS = CoreApplication.instance().getPreferenceBoolean("target_vis", false);
    }

    // Writes to the default shared preferences, then mirrors them to the text file that
    // loadPreferences reads.
    public void saveConfiguration() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Polygon keys are cleared first, so entries beyond the current count do not survive; the
        // settings keys stay.
        for (String key : sharedPref.getAll().keySet()) {
            // The prefix also matches PolygonCount, PolygonPlacesN and PolygonTypeN, but not the
            // legacy polyPoints key.
            if (key.startsWith("Polygon")) editor.remove(key);
        }

        editor.putString("version", getAppVersion());
        editor.putBoolean("shortcutAdded", getShortcutAdded());
        editor.putInt("appRuns", getAppRuns());

        // Numbering starts at 1 to match the keys loadConfiguration reads back.
        int i = 1;
        editor.putInt("PolygonCount", BaseGame.polygonHelper().getPolygons().size());
        for (Polygon poly: BaseGame.polygonHelper().getPolygons()) {
            String polyName = "Polygon" + i;
            String polyPlacesName = "PolygonPlaces" + i;
            String polyTypeName = "PolygonType" + i;
            editor.putString(polyName, poly.getPointsString());
            editor.putString(polyPlacesName, poly.getPlacesString());
            editor.putInt(polyTypeName, poly.getTypeBits());
            i++;
        }
        editor.putBoolean("localPlayerEnabled", BaseGame.state().isLocalPlayer());
        editor.putInt("gameLevel", BaseGame.GAME_LEVEL);

        editor.putBoolean("secondary_display_background", BaseGame.SHOW_PROJECTION_BACKGROUND);

        // commit writes synchronously, so the stored preferences are on disk before the text copy
        // is made.
        editor.commit();

        Preferences.saveSharedPreferencesToFile(sharedPref, getConfigFilename());
        // A timestamped backup of the file just written is taken only when polygon data changed;
        // the modified flag is then cleared.
        if (BaseGame.polygonHelper().isDataModified()) {
            backupConfig();
        }
        BaseGame.polygonHelper().setDataModified(false);
    }
}
