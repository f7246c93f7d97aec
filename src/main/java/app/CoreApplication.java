/*
 * Acts as the process-wide Application base. It keeps the current instance and the network
 * connectors in static fields, reads the default shared preferences, and sends each log message to
 * logcat, to a timestamped file on external storage and, for UI lines, to an optional on-screen
 * EditText. Lines logged before the file opens, or before a view is attached, are buffered and
 * flushed ahead of the next line. onCreate opens the log, gets the vibrator, builds the tone
 * generator and draws a six-character random id; subclasses supply the app name, app info, config
 * directory and listening port.
 */
package app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;
import network.bluetooth.RemoteBluetoothDevice;

public abstract class CoreApplication extends Application {
    public static boolean HOME_BUTTON_REVERSED = false;

    /**
     * Before API 31 only coarse location is requested for Bluetooth; getBluetoothPermissions picks
     * between this array and the next.
     */
    public static final String[] PERMISSIONS_BT = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * From API 31 (S) the three runtime Bluetooth permissions are needed in addition to coarse
     * location.
     */
    public static final String[] PERMISSIONS_BT_31 = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    private Vibrator vibrator;

    private static BluetoothConnector bluetoothConnector = null;
    private static ControlHandler controlHandler = null;
    private static WifiConnector wifiConnector = null;
    public static Random rand = new Random();

    /**
     * Set by the constructor, so instance() returns the most recently constructed application;
     * static helpers such as logMsg, logInit and triggerRebirth dereference it and need it set
     * before they run.
     */
    private static CoreApplication currentInstance;
    public static CoreApplication instance() {
        return currentInstance;
    }

    public static ControlHandler getControlHandler() {
        return controlHandler;
    }

    public static void setControlHandler(ControlHandler handler) {
        controlHandler = handler;
    }

    public static WifiConnector getWifiConnector() {
        return wifiConnector;
    }

    public static void setWifiConnector(WifiConnector wifiConnector) {
        CoreApplication.wifiConnector = wifiConnector;
    }

    public static BluetoothConnector getBluetoothConnector() {
        return bluetoothConnector;
    }

    public static void setBluetoothConnector(BluetoothConnector bluetoothConnector) {
        CoreApplication.bluetoothConnector = bluetoothConnector;
    }

    /**
     * Reads the default shared preferences; the default comes back both when the key is absent and
     * when no preferences object is obtained, and the two getters below follow the same rule.
     */
    public int getPreferenceNumber(String preferenceName, int defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            return preferences.getInt(preferenceName, defaultValue);
        }
        return defaultValue;
    }

    public boolean getPreferenceBoolean(String preferenceName, boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            return preferences.getBoolean(preferenceName, defaultValue);
        }
        return defaultValue;
    }

    public String getPreferenceString(String preferenceName, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            return preferences.getString(preferenceName, defaultValue);
        }
        return defaultValue;
    }

    public abstract String getConfigDirectory();
    public abstract String getAppName();
    public abstract CoreAppInfo getAppInfo();
    public abstract int listeningPort();
    public String getGameTitle() {
        return "";
    }

    public String[] getPermissions() {
        return getPermissions(true);
    }

    /**
     * The base returns an empty array; subclasses override it to list what LoaderActivity checks
     * and requests, and the no-argument overload passes true.
     */
    public String[] getPermissions(boolean bRequired) {
        return new String[] {
        };
    }

    public static String[] getBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PERMISSIONS_BT_31;
        } else {
            return PERMISSIONS_BT;
        }
    }

    /**
     * Schedules the launcher activity to start in a fresh task 77 ms from now through
     * AlarmManager, then ends the process with exit code 0, so the app comes back as a new
     * process. FLAG_CANCEL_CURRENT with the fixed request code 2234 replaces any restart intent
     * still pending from an earlier call.
     */
    public static void triggerRebirth() {
        CoreApplication.logMsg("CoreApplication.triggerRebirth()");

        Context context = CoreApplication.instance().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int mPendingIntentId = 2234;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 77, mPendingIntent);
        Runtime.getRuntime().exit(0);
    }

    CoreApplication() {
        currentInstance = this;
    }

    @Override
    public void onCreate() {
        // Runs before anything else in onCreate; if logFileName is still null or a storage
        // permission is missing, no stream opens and lines keep collecting in savedLines.
        logReinit();
        super.onCreate();

        logMsg("CoreApplication: Package Name = " + getPackageName(), true);
        logMsg("CoreApplication: PackageCodePath " + getPackageCodePath());
        logMsg("CoreApplication: PackageResourcePath " + getPackageResourcePath());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The volume is fixed here, so setServerApp must be called before onCreate runs for a
        // server app to get the volume of 37 instead of ToneGenerator.MAX_VOLUME.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
                isServerApp() ? 37 : ToneGenerator.MAX_VOLUME);

        initAppRandomId();
    }

    /**
     * Drawn once per process in onCreate and null until then, so getAppRandomId and
     * getAppRandomIdStr must not be used earlier.
     */
    private static byte[] appRandomId;
    private void initAppRandomId() {
        appRandomId = new byte[6];
        // printable ASCII characters (32..126)
        for (int i = 0; i < appRandomId.length; i++) {
            // nextInt(95) yields 0..94, so each byte lands in 32..126; a draw of 33, for example,
            // gives 65, the character 'A'.
            appRandomId[i] = (byte)(' ' + rand.nextInt(127-32));
        }
    }

    public static byte[] getAppRandomId() {
        return appRandomId;
    }

    public static String getAppRandomIdStr() {
        return new String(appRandomId, StandardCharsets.US_ASCII);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // The exit message is logged before the stream closes so it still reaches the file; a
        // close failure, including a stream that never opened, is only printed.
        super.onTerminate();
        if (wifiConnector != null) {
            wifiConnector.unregisterReceiver();
        }
        if (bluetoothConnector != null) {
            bluetoothConnector.terminateBluetooth();
        }
        logMsg("CoreApplication.onTerminate() Exiting.");

        try {
            // close file
            logOutStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void memInfo() {
        // getStackTrace lists the innermost frame first, so walking from the end logs the two
        // outermost frames, where the calling thread began, rather than the immediate caller.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        final int nlevels = 2;
        int n = nlevels;
        for (int i = stackTraceElements.length - 1; i >= 0; i--) {
            StackTraceElement stackTraceElement = stackTraceElements[i];
            logMsg(stackTraceElement.toString(), true);
            n--;
            if (n == 0) {
                break;
            }
        }
        String s = String.format(Locale.ENGLISH, "CoreApplication.memInfo() totalMemory=%d, freeMemory=%d ",
                Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory());
        logMsg(s, true);
    }

    static class CoreAppInfo {
        Class loaderClass;
        Class mainClass;
        String appName;
        Integer iconResource;

        CoreAppInfo(Class loaderClass, Class mainClass, String appName, Integer icon) {
            this.loaderClass = loaderClass;
            this.mainClass = mainClass;
            this.appName = appName;
            this.iconResource = icon;
        }
    }

    private boolean serverApp = false;
    public boolean isServerApp() {
        return serverApp;
    }
    public void setServerApp(boolean val) {
        this.serverApp = val;
    }

    /**
     * Holds the base name until logInit opens a file, after which it holds the timestamped name; a
     * later logReinit then builds on that longer name.
     */
    private static String logFileName = null;
    public static void setApplicationLogFileName(String logFileName) {
        CoreApplication.logFileName = logFileName;
    }

    private EditText logList = null;
    private ScrollView logScroll = null;
    public EditText getLogList() {
        return logList;
    }
    public ScrollView getLogScroll() {
        return logScroll;
    }

    public void setLogList(ScrollView scroll, EditText list) {
        this.logScroll = scroll;
        this.logList = list;
    }

    public static EditText getApplicationLogList() {
        CoreApplication coreApplication = CoreApplication.instance();
        if (coreApplication == null) {
            return null;
        } else {
            return coreApplication.getLogList();
        }
    }
    public static void logListAttach(ScrollView scroll, EditText list) {
        CoreApplication.instance().setLogList(scroll, list);
    }
    public static void logListDetach() {
        CoreApplication.instance().setLogList(null, null);
    }

    public static void logReinit() {
        logInit(logFileName);
    }

    /**
     * The name is stored before the permission checks, so a call that returns early still lets a
     * later logReinit retry with it. Both storage permissions must be granted. The file goes in a
     * neoncore folder under external storage, named base + "-" + a yyyy-MM-dd_HH_mm_ss stamp +
     * ".log", and is opened in append mode; if opening fails the stream stays null and lines keep
     * buffering.
     */
    public static void logInit(String logFileName) {
        CoreApplication.logFileName = logFileName;
        Context context = CoreApplication.instance().getApplicationContext();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (CoreApplication.logFileName != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH);
            String tm = dateFormat.format(new Date());
            CoreApplication.logFileName = String.format(CoreApplication.logFileName + "-%s.log", tm);

            File root = Environment.getExternalStorageDirectory();
            File dir = new File(root.getAbsolutePath() + "/neoncore");
            dir.mkdirs();
            logFile = new File(dir, CoreApplication.logFileName);
            try {
                logOutStream = new FileOutputStream(logFile, true);
            } catch (Exception e) {
                e.printStackTrace();
                logOutStream = null;
            }
        }
    }

    public static void logMsg(String msg) {
        logMsg(msg, false);
    }

    private static File logFile = null;
    private static final int SAVED_LINES_MAX = 1000;
    private static final List<String> savedLines = new ArrayList<>();
    private static final List<String> savedUiLines = new ArrayList<>();
    private static FileOutputStream logOutStream = null;
    private static boolean bStartLog = true;

    private static int msgNo = 0;
    /**
     * Logs to logcat at debug level, then writes the millisecond-stamped line to the file on the
     * calling thread, then posts the UI step to the main thread. msgNo is incremented inside that
     * posted runnable, so it only changes on the main thread.
     */
    public static void logMsg(String msg, boolean bUi) {
        Log.d(CoreApplication.instance().getAppName(), msg);

        // The shared SimpleDateFormat is not thread-safe, and this method is called from loader
        // and network threads as well, so its use is synchronized.
        String stamp;
        synchronized (dateFormat) {
            stamp = dateFormat.format(new Date());
        }
        String line = String.format(Locale.ENGLISH, "%s %s", stamp, msg);

        fileLogMsg(line);
        runOnUiThread(()-> {
            uilogMsg(line, bUi, msgNo++);
        });
    }

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Bound to the main looper, so posted runnables run in posting order on the UI thread, even
     * when runOnUiThread is called from that thread.
     */
    private static final Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * With no open stream, the last SAVED_LINES_MAX lines are kept in savedLines and flushed ahead
     * of the next line once a stream exists.
     */
    public static synchronized void fileLogMsg(String line) {
        // Synchronized on the class, so writers on several threads cannot interleave lines or the
        // flush of savedLines.
        if (logOutStream != null) {
            try {
                // write lines buffered before the log file was opened
                if (!savedLines.isEmpty()) {
                    for (String elem: savedLines) {
                        logOutStream.write(elem.getBytes());
                        logOutStream.write("\n".getBytes());
                    }
                    savedLines.clear();
                }
                logOutStream.write(line.getBytes());
                logOutStream.write("\n".getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            savedLines.add(line);
            // Keeps at most SAVED_LINES_MAX entries by dropping the oldest: the 1001st buffered
            // line evicts the first.
            if (savedLines.size() > SAVED_LINES_MAX)
                savedLines.remove(0);
        }
    }

    /**
     * Runs on the main thread through logMsg. Once a view is attached, queued lines are appended
     * before the current one so order is kept. With bUi false the line goes to the overload with
     * null views, which appends nothing, so only bUi lines reach the screen.
     */
    public static void uilogMsg(String line, boolean bUi, int msgNo) {
        // Android EditText
        EditText logList = CoreApplication.instance().getLogList();
        ScrollView logScroll = CoreApplication.instance().getLogScroll();

        if (logList != null) {
            if (!savedUiLines.isEmpty()) {
                for (String elem: savedUiLines) {
                    uilogMsg(elem, logScroll, logList, msgNo);
                }
                savedUiLines.clear();
            }
        }

        if (bUi) {
            if (logList == null) {
                savedUiLines.add(line);
            } else {
                uilogMsg(line, logScroll, logList, msgNo);
            }
        } else {
            uilogMsg(line, null, null, msgNo);
        }
    }

    public static void uilogMsg(String line, ScrollView logScroll, EditText logList, int msgNo) {
        // Android EditText
        final ScrollView logScrollUI = logScroll;
        final EditText logListUI = logList;
        if (logListUI != null) {
            try {
                // bStartLog is process-wide, so only the first line ever appended skips the
                // leading newline; later lines, even in a newly attached view, get one.
                if (bStartLog) {
                    bStartLog = false;
                } else {
                    logListUI.append("\n");
                }
                {
                    logListUI.append(line);
                }

                // A parent that is not a ScrollView throws here, and the catch below then skips
                // the posted scroll too.
                ScrollView parent = ((ScrollView)logListUI.getParent());
                if (parent != null) {
                    parent.smoothScrollTo(0, logListUI.getBottom());
                }
                if (logScrollUI != null) {
                    // Posting defers the scroll until after the pending layout, when getBottom
                    // includes the appended text.
                    logScrollUI.post(new Runnable() {
                        @Override
                        public void run() {
                            logScrollUI.smoothScrollTo(0, logListUI.getBottom());
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    public static Map<String, RemoteWifiDevice> getWifiDevices() {
        return wifiConnector.getRemoteDevices();
    }

    public static Set<RemoteBluetoothDevice> getBluetoothDevices() {
        return bluetoothConnector.getRemoteDevices();
    }

    /**
     * Counts calls in iterations and forwards each one to the Wi-Fi connector when one is set; the
     * caller sets the pace.
     */
    public void Iterate() {
        iterations++;
        if (wifiConnector != null) {
            wifiConnector.Iterate();
        }
    }

    private ToneGenerator toneGenerator = null;
    public int iterations = 0;
    /**
     * Sounds only while CoreActivity.isActivityVisible() returns true; the tone generator exists
     * only after onCreate.
     */
    public static void playTone(int toneType, int durationMs) {
        if (CoreActivity.isActivityVisible()) {
            instance().toneGenerator.startTone(toneType, durationMs);
        }
    }

}
