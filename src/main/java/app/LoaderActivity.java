/*
 * Shows a LoaderView and loads on a background thread: network setup, then game loading, then the
 * COMPLETED step. A check under the BaseApplication instance lock lets only one loader run and
 * skips loading once BaseApplication.loadCompleted is set. When runtime permissions are missing,
 * the permission callback starts the thread instead of onCreate. Either way loadCompleted finishes
 * this activity and starts the main activity.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import game.BaseGame;

import java.util.Locale;

public class LoaderActivity extends Activity {
    /**
     * Loading stages in order, with value counting up from 0; LoaderView draws the description of
     * the current stage.
     */
    public enum Progress {
        NONE(0, "NONE", "-"),
        INIT_GAME(1, "INIT_GAME", "InitGame"),
        LOAD_TEXTURES(2, "LOAD_TEXTURES", "Loading textures..."),
        GAME_SCENE(3, "GAME_SCENE", "GameScene"),
        GAME_CONTROLLER(4, "GAME_CONTROLLER", "GameController"),
        GAME_STATE(5, "GAME_STATE", "GameState"),
        MEDIA(6, "MEDIA", "Loading media..."),
        DOWNLOAD(7, "DOWNLOAD", "Download manager..."),
        CONTROL(8, "CONTROL", "Init network..."),
        COMPLETED(9, "COMPLETED", "Load completed..."),
        ;
        private int value;
        private String name;
        private String description;

        Progress(int value, String name, String description) {
            this.value = value;
            this.name = name;
            this.description = description;
        }
        /**
         * Get the name
         *
         * @return The name
         */
        public String getName() {
            return this.name;
        }
        /**
         * Get the value
         *
         * @return The value
         */
        public int getValue() {
            return this.value;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Receives the outcome of the permission request, and resultData must not be null. A true
     * "changed" entry re-runs log setup so a file can open now that storage access may be granted,
     * and threadNotStarted makes the loader thread start only once.
     */
    private final PermissionsHelper.PermissionFragmentReceiver.Callback permissionFragmentReceiverCallback = new PermissionsHelper.PermissionFragmentReceiver.Callback() {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultData.containsKey("changed") && resultData.getBoolean("changed")) {
                CoreApplication.logReinit();
            }
            if (loaderThread != null && threadNotStarted) {
                threadNotStarted = false;
                loaderThread.start();
            }
        }
    };
    private Thread loaderThread = null;
    private boolean threadNotStarted = false;
    private LoaderView loaderView = null;

    public LoaderActivity() {
        CoreApplication.logMsg("LoaderActivity()");
    }

    @Override
    protected void onDestroy() {
        CoreApplication.logMsg("LoaderActivity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        CoreApplication.logMsg("LoaderActivity.onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        CoreApplication.logMsg("LoaderActivity.onStop");
        super.onStop();
    }

    @Override
    protected void onResume() {
        CoreApplication.logMsg("LoaderActivity.onResume");
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CoreApplication.logMsg("LoaderActivity.onCreate()");
        super.onCreate(savedInstanceState);
        // Paired with the lock in loadCompleted: an activity created while loading either finds
        // the running loader and closes, or sees loadCompleted set. In that case the main activity
        // is started only if BaseGame.activity() returns null.
        synchronized (BaseApplication.instance()) {
            if (BaseApplication.loaderActivity() != null) {
                finish();
                return;
            }
            if (BaseApplication.loadCompleted) {
                if (BaseGame.activity() == null) {
                    finish();
                    startNextActivity(true);
                }
                finish();
                return;
            }
            BaseApplication.setLoaderActivity(this);
        }

        loaderView = new LoaderView(this);
        setContentView(loaderView);

        // Captured because this inside the anonymous Thread refers to the thread, not the
        // activity.
        LoaderActivity activity = this;
        loaderThread = new Thread() {
            @Override
            public void run() {
                try {
                    BaseApplication.instance().initNetwork(activity);
                    BaseApplication.instance().loadGame(activity);
                    CoreApplication.memInfo();
                    setProgress(Progress.COMPLETED);
                } catch (Exception e) {
                    String s = String.format(Locale.ENGLISH, "LoaderActivity load thread err=%s", e.getMessage());
                    CoreApplication.logMsg(s);
                } finally {
                    // Runs after a failure too, so the main activity starts whether or not loading
                    // succeeded; the exception is only logged by its message.
                    loadCompleted();
                }
            }
        };
        {
            boolean bPermissionsOk = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionsHelper.checkPermissions(CoreApplication.instance().getPermissions())) {
                bPermissionsOk = false;
            }
            if (!bPermissionsOk) {
                // the loader thread is started once the permission result arrives
                threadNotStarted = true;
                // On Android 11 and later the all-files access settings screen is opened as well,
                // alongside the runtime permission request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !android.os.Environment.isExternalStorageManager()) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
                PermissionsHelper.requestPermissions(CoreApplication.instance().getPermissions(), permissionFragmentReceiverCallback);
            } else {
                loaderThread.start();
            }
        }
    }

    public Progress getProgress() {
        if (loaderView != null) {
            return loaderView.getProgress();
        }
        return Progress.NONE;
    }

    /**
     * Called from the loader thread; LoaderView redraws through postInvalidate, so the drawing
     * happens on the UI thread.
     */
    public synchronized void setProgress(Progress progress) {
        CoreApplication.logMsg("LoaderActivity.setProgress: " + progress.name);
        if (loaderView != null) { loaderView.setProgress(progress); }
    }

    /**
     * bMain picks appInfo.mainClass, otherwise loaderClass; FLAG_ACTIVITY_NEW_TASK is required
     * because the start goes through the application context, not an activity.
     */
    public static void startNextActivity(boolean bMain) {
        CoreApplication.logMsg("LoaderActivity.startNextActivity(" + bMain + ")");
        CoreApplication.CoreAppInfo appInfo = CoreApplication.instance().getAppInfo();
        Class clazz = bMain ? appInfo.mainClass : appInfo.loaderClass;
        final Intent mainActivityIntent = new Intent(CoreApplication.instance().getApplicationContext(), clazz);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CoreApplication.instance().getApplicationContext().startActivity(mainActivityIntent);
    }

    protected void loadCompleted() {
        CoreApplication.logMsg("LoaderActivity.loadCompleted()");
        // The flag and the cleared loader are set under the same lock that onCreate checks, so a
        // loader created afterwards finishes at once instead of loading again.
        synchronized (BaseApplication.instance()) {
            BaseApplication.setLoaderActivity(null);
            BaseApplication.loadCompleted = true;
        }
        this.finish();
        startNextActivity(true);
    }

}
