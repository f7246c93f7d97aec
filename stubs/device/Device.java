/*
 * DEVICE STAND-IN, not part of the app. No phone is attached here, so this plays the device and its OS
 * around the real app, with Robolectric as the Android host: it creates the application and the launcher
 * activity, starts the activities the app starts, allows the permissions the app asks for, keeps storage
 * in a folder between runs, plays the GPU (a GL thread calling the app's renderer), brings Wi-Fi up on the
 * loopback address with Bluetooth on, gives media a duration, serves downloads from stubs/media on
 * 127.0.0.1, shows the app's dialogs over the screen, plugs a second display in on demand, and turns lines
 * typed on standard input into touches on the screen. It holds no game logic.
 *
 * Run: mvn -q test-compile exec:java@device   (-Ddevice.variant=second for the second variant,
 * -Ddevice.storage=DIR for the storage folder, default device-storage/). Commands, one a line:
 * tap X Y | press X Y MS | drag X1 Y1 X2 Y2 MS | wait MS | back | pause | resume | shot FILE.png
 * | display add | display remove | quit
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Presentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi", shadows = {AllFilesAccess.class, Device.GLThread.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Device {
    /** The second variant, as installing the second build would give it. */
    @Config(application = app.SeattleSecondApplication.class)
    public static class Second extends Device {
    }

    /** A GLSurfaceView's pause state: its GL thread calls the renderer only between onResume and onPause. */
    @Implements(GLSurfaceView.class)
    public static class GLThread extends ShadowGLSurfaceView {
        private volatile boolean paused;

        /**
         * This only records the state, unlike Android's GLSurfaceView, whose onPause and onResume
         * also pause and resume its GL thread; gpu() follows this flag instead.
         */
        @Implementation
        protected void onPause() {
            paused = true;
        }

        @Implementation
        protected void onResume() {
            paused = false;
        }
    }

    public static void main(String[] args) {
        Class<?> device = "second".equals(System.getProperty("device.variant")) ? Second.class : Device.class;
        Result result = new JUnitCore().run(device);
        result.getFailures().forEach(f -> System.out.println("device: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private Application app;
    private Path storage;
    private long clock;
    private String downloadHost;
    private long lastRefresh;
    private Bitmap screen;
    private ShadowActivity.PermissionsRequest answered;
    private volatile boolean running = true;
    /** The game view whose surface the GL thread draws, with its size; set on the main thread. */
    private volatile GLSurfaceView glView;
    private volatile int surfaceWidth, surfaceHeight;
    /** Held by the GL thread while it calls a renderer; guards surface, the view whose surface it has. */
    private final Object frame = new Object();
    private GLSurfaceView surface;
    private boolean topStopped;
    private int externalDisplay = -1;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.setOut(filteredLog(System.out));
        storage = Paths.get(System.getProperty("device.storage", "device-storage")).toAbsolutePath();
        bootStorage();
        bootRadios();
        bootDownloads();
        // Every source reports 30000 ms, whatever the file holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        startInput();
        new Thread(this::gpu, "device-gpu").start();

        say("device: starting " + app.getClass().getName());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(launcher);
        clock = System.nanoTime();
        while (running) {
            String line = input.poll(10, TimeUnit.MILLISECONDS);
            advance();
            if (line != null) {
                command(line.trim());
            }
        }
        running = false;
        saveStorage();
    }

    // ---- OS: activities, permissions, system screens ----

    private void startActivity(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null || !name.startsWith("app.")) {
            systemScreen(intent);
            return;
        }
        ActivityController<? extends Activity> top = activities.peek();
        if (top != null && !top.get().isFinishing()) {
            stopGl();
            top.pause().stop();
        }
        topStopped = false;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        say("device: activity " + type.getSimpleName());
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** What the system screens would do for a user who agrees to them. */
    private void systemScreen(Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
            return;     // answered in systemResults
        }
        say("device: system screen " + intent);
        if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(action)) {
            // Opening the all-files access page turns access on at once, unlike Android, where the
            // user sets the switch.
            AllFilesAccess.allowed = true;
        }
    }

    private void systemResults(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            say("device: the user allows " + String.join(", ", request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // These are all zeros, PERMISSION_GRANTED being 0, so every permission asked is
            // granted without a prompt, unlike a phone, where the user may deny.
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            // the permission requests are answered above, plain starts by startActivity
            String action = String.valueOf(forResult.intent.getAction());
            if (forResult.requestCode < 0 || action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
                continue;
            }
            say("device: system screen " + forResult.intent);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            int result = Activity.RESULT_CANCELED;
            // Enabling always succeeds with RESULT_OK; any other screen gets RESULT_CANCELED, as
            // if the user backed out.
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                shadowOf(adapter).setEnabled(true);
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                result = Activity.RESULT_OK;
            } else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
                result = forResult.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            }
            shadow.receiveResult(forResult.intent, result, null);
        }
    }

    /** Lets the main looper and the fake clock follow real time, and starts and finishes activities. */
    private void advance() throws Exception {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        pointDownloads();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(next);
        }
        ActivityController<? extends Activity> top = activities.peek();
        while (top != null && (top.get().isFinishing() || top.get().isDestroyed())) {
            activities.pop();
            stopGl();
            if (!top.get().isDestroyed()) {
                top.pause().stop().destroy();
            }
            topStopped = false;
            ActivityController<? extends Activity> below = activities.peek();
            if (below != null && !below.get().isFinishing()) {
                below.restart().start().resume();
            }
            top = below;
        }
        if (top != null) {
            systemResults(top.get());
            refreshDisplay(top.get());
        }
        // the surface and its size, read here on the main thread; the GL thread never touches views
        GLSurfaceView view = liveGlView(top == null || topStopped ? null : top.get());
        if (view != null) {
            surfaceWidth = view.getWidth();
            surfaceHeight = view.getHeight();
        }
        glView = view;
    }

    /**
     * The game view that has a surface: resumed, shown in a visible window. A presentation's view on
     * the second display comes first; the app pauses the main view while one shows.
     */
    private GLSurfaceView liveGlView(Activity top) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof Presentation && dialog.isShowing()) {
                GLSurfaceView view = dialog.findViewById(cz.broukpytlik.neonbase.R.id.projection_game_view);
                if (hasSurface(view)) return view;
            }
        }
        GLSurfaceView view = top != null ? top.findViewById(cz.broukpytlik.neonbase.R.id.game_view) : null;
        return hasSurface(view) ? view : null;
    }

    private static boolean hasSurface(GLSurfaceView view) {
        return view != null && view.isShown() && view.getWidth() > 0 && !((GLThread) Shadow.extract(view)).paused;
    }

    /** Before a window goes, as GLSurfaceView's surfaceDestroyed does: waits for the frame in progress. */
    private void stopGl() {
        glView = null;
        synchronized (frame) {
            surface = null;
        }
    }

    /** The app's dialog over the screen, if one shows: the system draws it on top and gives it the touches. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && !(dialog instanceof Presentation)) return dialog;
        }
        return null;
    }

    /** Where a dialog's window lies on the screen: centred, as a dialog's window gravity puts it. */
    private static int[] dialogOrigin(Dialog dialog, View screenRoot) {
        View decor = dialog.getWindow().getDecorView();
        // The window is always centred; gravity and x and y offsets in the dialog's layout params
        // are not applied, unlike Android's window manager.
        return new int[] {(screenRoot.getWidth() - decor.getWidth()) / 2, (screenRoot.getHeight() - decor.getHeight()) / 2};
    }

    /** The screen: the window is drawn about 10 times a second, as the display refreshes it. */
    private void refreshDisplay(Activity activity) {
        View root = activity.getWindow().getDecorView();
        if (System.currentTimeMillis() - lastRefresh < 100 || root.getWidth() == 0) return;
        lastRefresh = System.currentTimeMillis();
        if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight()) {
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // Only the topmost shown dialog that is not a presentation is drawn and touched, and
        // dialogs under it are left out, unlike Android.
        Dialog dialog = dialog();
        if (dialog != null) {
            WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
            if ((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(window.dimAmount * 255), 0, 0, 0));
            }
            int[] at = dialogOrigin(dialog, root);
            canvas.translate(at[0], at[1]);
            dialog.getWindow().getDecorView().draw(canvas);
        }
    }

    private void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (running && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            advance();
        }
    }

    // ---- Screen and touch ----

    private void command(String line) throws Exception {
        String[] a = line.split("\\s+");
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        switch (a[0]) {
            case "":
                return;
            case "tap":
                touch(top, f(a[1]), f(a[2]), f(a[1]), f(a[2]), 60);
                break;
            case "press":
                touch(top, f(a[1]), f(a[2]), f(a[1]), f(a[2]), Long.parseLong(a[3]));
                break;
            case "drag":
                touch(top, f(a[1]), f(a[2]), f(a[3]), f(a[4]), Long.parseLong(a[5]));
                break;
            case "wait":
                runFor(Long.parseLong(a[1]));
                break;
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else if (top != null) {
                    top.onBackPressed();
                }
                break;
            }
            case "pause":
                if (top != null) {
                    stopGl();
                    topStopped = true;
                    activities.peek().pause().stop();
                }
                break;
            case "resume":
                if (top != null) {
                    activities.peek().restart().start().resume();
                    topStopped = false;
                }
                break;
            case "display":
                display(a[1]);
                break;
            case "shot":
                shot(top, a[1]);
                break;
            case "quit":
                running = false;
                break;
            default:
                say("device: unknown command " + line);
                return;
        }
        say("ok " + line + (top != null ? " [" + top.getClass().getSimpleName() + "]" : ""));
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    /** A finger on the screen: the touches go to the dialog's window when one shows, else to the activity's. */
    private void touch(Activity activity, float x1, float y1, float x2, float y2, long ms) throws Exception {
        if (activity == null) return;
        View root = activity.getWindow().getDecorView();
        Dialog dialog = dialog();
        if (dialog != null) {
            int[] at = dialogOrigin(dialog, root);
            root = dialog.getWindow().getDecorView();
            x1 -= at[0];
            x2 -= at[0];
            y1 -= at[1];
            y2 -= at[1];
        }
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        long start = System.currentTimeMillis();
        long elapsed;
        while ((elapsed = System.currentTimeMillis() - start) < ms) {
            runFor(Math.min(16, ms - elapsed));
            if (x1 != x2 || y1 != y2) {
                float t = Math.min(1f, (System.currentTimeMillis() - start) / (float) ms);
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                        x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, 0));
            }
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        advance();
    }

    /** An external display (a projector on HDMI) plugged in or out; the media router's live-video route follows it. */
    private void display(String what) {
        if ("add".equals(what) && externalDisplay < 0) {
            externalDisplay = ShadowDisplayManager.addDisplay("w960dp-h540dp-xhdpi", Display.TYPE_EXTERNAL);
            say("device: display " + externalDisplay + " added, 1920 x 1080");
        } else if ("remove".equals(what) && externalDisplay >= 0) {
            stopGl();
            ShadowDisplayManager.removeDisplay(externalDisplay);
            say("device: display " + externalDisplay + " removed");
            externalDisplay = -1;
        }
    }

    private void shot(Activity activity, String file) throws IOException {
        if (activity == null) return;
        lastRefresh = 0;
        refreshDisplay(activity);
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void startInput() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (IOException ignored) {
            }
            input.add("quit");
        }, "device-input");
        reader.setDaemon(true);
        reader.start();
    }

    /** Standard output shows the app's own log lines and the device's lines, not the host's, in UTF-8. */
    private PrintStream filteredLog(PrintStream system) {
        PrintStream out = new PrintStream(system, true, StandardCharsets.UTF_8);
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String s = line.toString(StandardCharsets.UTF_8);
                line.reset();
                String tag = "/" + ((app.CoreApplication) app).getAppName() + ": ";
                int at = s.indexOf(tag);
                if (at > 0 && at < 3) {
                    out.println(s.substring(at + tag.length()));
                }
            }
        }, true, StandardCharsets.UTF_8);
        return out;
    }

    private static void say(String s) {
        System.out.println(s);
    }

    // ---- GPU: the GL thread of the game's surface ----

    /**
     * Calls the renderer of the view that has a surface: onSurfaceCreated when a surface comes (the
     * context is not kept over a pause), onSurfaceChanged with its size, then onDrawFrame.
     */
    private void gpu() {
        int width = 0, height = 0;
        while (running) {
            try {
                Thread.sleep(33);
                synchronized (frame) {
                    GLSurfaceView view = glView;
                    if (view == null) {
                        surface = null;
                        continue;
                    }
                    GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
                    if (view != surface) {
                        surface = view;
                        width = 0;
                        // GL10 and EGLConfig are null here and in the calls below, unlike Android,
                        // which passes real ones; a renderer that uses them throws, which the
                        // catch below logs.
                        renderer.onSurfaceCreated(null, null);
                    }
                    int w = surfaceWidth, h = surfaceHeight;
                    if (w != width || h != height) {
                        width = w;
                        height = h;
                        renderer.onSurfaceChanged(null, width, height);
                    }
                    renderer.onDrawFrame(null);
                }
            } catch (Throwable e) {
                say("device: GL thread " + e);
            }
        }
    }

    // ---- Storage, radios, downloads ----

    private void bootStorage() throws IOException {
        Path external = storage.resolve("external");
        Files.createDirectories(external);
        ShadowEnvironment.setExternalStorageDirectory(external);
        ShadowStatFs.registerStats(external.toFile(), 4000000, 2000000, 2000000);     // 16 GB, half of it free
        // The app's preferences live in the storage folder itself, so they are kept however the process ends.
        Files.createSymbolicLink(app.getDataDir().toPath().resolve("shared_prefs"),
                Files.createDirectories(storage.resolve("shared_prefs")));
        Runtime.getRuntime().addShutdownHook(new Thread(this::saveStorage));
    }

    /** Writes the preference changes still queued, as a phone does before the process ends. */
    private void saveStorage() {
        try {
            android.app.QueuedWork.waitToFinish();
        } catch (Throwable e) {
            System.err.println("device: storage not saved " + e);
        }
    }

    private void bootRadios() {
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;    // 127.0.0.1, in the byte order DhcpInfo uses
        dhcp.netmask = 0x000000ff;      // 255.0.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A file server on 127.0.0.1 for the app's downloads: stubs/media holds placeholder media. */
    private void bootDownloads() throws IOException {
        File root = new File("stubs/media");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/NeonProject/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/NeonProject/".length());
            File file = new File(root, path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        downloadHost = "127.0.0.1:" + server.getAddress().getPort();
        pointDownloads();
        say("device: downloads from http://" + downloadHost + "/NeonProject/");
    }

    /** The download setting names the file server; kept so when the app clears its preferences. */
    private void pointDownloads() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (!downloadHost.equals(prefs.getString("download_host", null))) {
            prefs.edit().putString("download_host", downloadHost).putString("download_host_local", downloadHost).commit();
        }
    }
}
