/*
 * Starts and wires up the server side of the game. onCreate stores the singleton, sets up logging
 * and installs a ControlServerHandler. A loader activity then calls initNetwork, which attaches
 * Wi-Fi and Bluetooth LE connectors to that handler. It also calls loadGame, which builds the
 * download manager, the subclass's game variables and the media manager. After loadGame marks the
 * game initialized, two repeating main-thread timers start: one calls Iterate every 333 ms and one
 * polls the game state every 10 s. Static fields hold the singleton, the loader activity and the
 * load flags that other classes share.
 */
package app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import game.BaseGame;

import java.util.Locale;

import media.DownloadManager;
import media.MediaManager;

import network.BluetoothLEConnector;
import network.ControlServerHandler;
import network.ServerWifiConnector;

public abstract class BaseApplication extends CoreApplication {
	public static boolean enableLogVisibility = false;

	public static boolean debugRoomStats = false;

	public static final String[] PERMISSIONS = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	public static final String[] PERMISSIONS_30 = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.MANAGE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	public String[] getPermissions() {
		// Build.VERSION_CODES.R is API 30, and from that level the list also asks for
		// MANAGE_EXTERNAL_STORAGE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return PERMISSIONS_30;
		}
		return PERMISSIONS;
	}

	private static BaseApplication singleton;
	/**
	 * Returns null until an instance has been constructed, because only the constructor assigns
	 * the field.
	 */
	public static BaseApplication instance() {
		return singleton;
	}

	public static ControlServerHandler getControlHandler() {
		// The cast matches the ControlServerHandler that onCreate installs.
		return (ControlServerHandler) CoreApplication.getControlHandler();
	}

	public static ServerWifiConnector getWifiConnector() {
		// The cast matches the ServerWifiConnector that initNetwork installs, and
		// resetRemoteDevices checks the result for null before using it.
		return (ServerWifiConnector) CoreApplication.getWifiConnector();
	}	

	private static LoaderActivity loaderActivity = null;
	
	public static LoaderActivity loaderActivity() {
		return loaderActivity;
	}

	public static void setLoaderActivity(LoaderActivity loaderActivity) {
		BaseApplication.loaderActivity = loaderActivity;
	}

	public static boolean loadCompleted = false;

	public static boolean firstTime = true;

	BaseApplication() {
		singleton = this;
	}

	@Override
	public void onCreate() {

		// enable iterate-on-pause debugging on known test devices
		String androidID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if ("b805ad730d3fa7c1".equals(androidID) || "e7eeebd89743c286".equals(androidID) || "230f495db4785163".equals(androidID)) {
			BaseActivity.debugIterateOnPause = true;
		}

		// The log file name and server mode are set before super.onCreate, so they are in place
		// while the base class starts up. Clearing initialized means nothing treats the game as
		// ready until loadGame finishes.
		setApplicationLogFileName(getConfigDirectory());
		setServerApp(true);

		BaseGame.setInitialized(false);
		super.onCreate();

		// Created after the base startup, then read back through getControlHandler in initNetwork,
		// which gives it both connectors.
		ControlServerHandler controlHandler = new ControlServerHandler();
		setControlHandler(controlHandler);
	
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void changeLocaleBySettings(Context context) {
		
		// The current language is also the fallback, so if no language is saved the method returns
		// without changing anything. Example: default "en" and saved "de" makes Locale("de") the
		// default and applies it to the context's resources. A saved value of null, "default" or
		// the current language leaves everything as it is.
		String lang = Locale.getDefault().getLanguage();
		String langNew = getPreferenceString("game_language", lang);

		if (langNew == null) {
			return;
		}
		if (langNew.equals("default")) {
			return;
		}
		if (langNew.equals(lang)) {
			return;
		}
			
		Locale locale = new Locale(langNew);
		Resources res = context.getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		// The JVM default and the resource configuration are both updated, so default-locale
		// formatting and resource lookups through this context use the same language.
		Locale.setDefault(locale);
		conf.setLocale(locale);
		res.updateConfiguration(conf, res.getDisplayMetrics());

	}

	public abstract void initGameVariables(LoaderActivity loadAct);

	/**
	 * Must run after onCreate because it uses the handler created there. Each connector is built
	 * with the handler and then registered back on it, and Bluetooth is initialized before it is
	 * registered.
	 */
	public void initNetwork(LoaderActivity loadAct) {
		memInfo();
		loadAct.setProgress(LoaderActivity.Progress.CONTROL);
		ControlServerHandler handler = getControlHandler();
		ServerWifiConnector wifiConnector = new ServerWifiConnector(handler);
		setWifiConnector(wifiConnector);
		handler.setWifiConnector(wifiConnector);

		BluetoothLEConnector bluetoothConnector = new BluetoothLEConnector(handler);
		bluetoothConnector.initBluetooth();
		setBluetoothConnector(bluetoothConnector);
		handler.setBluetoothConnector(bluetoothConnector);
	}

	/**
	 * Order matters here. The download manager exists before initGameVariables, so the subclass
	 * can use it. The media manager is initialized before the game is flagged as initialized. Each
	 * stage reports its progress to the loader.
	 */
	public void loadGame(LoaderActivity loadAct) {

		memInfo();
		loadAct.setProgress(LoaderActivity.Progress.DOWNLOAD);
		DownloadManager downloadManager = new DownloadManager();
		BaseGame.setDownloadManager(downloadManager);
		loadAct.setProgress(LoaderActivity.Progress.INIT_GAME);
		initGameVariables(loadAct);

		loadAct.setProgress(LoaderActivity.Progress.MEDIA);
		MediaManager mediaManager = new MediaManager();
		BaseGame.setMediaManager(mediaManager);
		BaseGame.mediaManager().init();

		// is initialized only after the media manager is set up
		BaseGame.setInitialized(true);

		// The first Iterate runs as soon as the main looper is free, while the state poll first
		// runs after 5 s.
		timerHandler.postDelayed(timerRunnable, 0);
		btTimer.postDelayed(btRunnable, 5000);
		
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	

	/**
	 * The settings fragment is flagged active before the activity starts. FLAG_ACTIVITY_NEW_TASK
	 * is needed because the start comes from the application context, not from an activity.
	 */
	public void openSettings() {
		BaseGame.state().setSettingsFragmentActive(true);
		
		Intent intent = new Intent(getApplicationContext(), SettingsHelper.SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}
	
	
	/**
	 * A Handler with no arguments binds to the looper of the creating thread, which here is the
	 * one constructing the Application.
	 */
	Handler timerHandler = new Handler();
	
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {

			Iterate();

			// Posting again after each Iterate leaves a fixed 333 ms gap between the end of one
			// run and the start of the next, giving roughly three iterations a second.
			timerHandler.postDelayed(this, 333);
		}
	};

	
	Handler btTimer = new Handler();
	
	/**
	 * After loadGame's 5 s initial delay, calls isGameRunning on the game state and schedules
	 * itself again every 10 s.
	 */
	Runnable btRunnable = new Runnable() {
		@Override
		public void run() {

			BaseGame.state().isGameRunning();
					
			btTimer.postDelayed(this, 10000);
		}
	};


	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Either connector may still be null before initNetwork, so each one is checked. The Wi-Fi
	 * connector also has its connection threads reset.
	 */
	public static void resetRemoteDevices() {

		if(BaseApplication.getWifiConnector() != null) {
			BaseApplication.getWifiConnector().cleanupRemoteDevices();
			BaseApplication.getWifiConnector().resetConnectionThreads();
		}
		if(CoreApplication.getBluetoothConnector() != null) {
			CoreApplication.getBluetoothConnector().cleanupRemoteDevices();
		}

	}
	

}
