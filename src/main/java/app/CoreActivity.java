/*
 * Base activity for the game's screens. onCreate registers the activity with CoreGame, counts
 * creations, logs the Android ID and derives a clamped screen density. When CoreGame's helper
 * enables fullscreen, it keeps the window immersive and hides the system bars again on focus gain,
 * or through updateUI once a visibility listener has marked them shown. It can also pin a launcher
 * shortcut, ask the user to turn Bluetooth on without stacking duplicate requests, and handle the
 * two Bluetooth request results. Static fields expose the creation count, the run count and
 * whether an instance is resumed.
 */
package app;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import game.CoreGame;

import java.util.ArrayList;
import java.util.List;

public class CoreActivity extends Activity {
	
	/**
	 * Incremented in every onCreate and never decremented, so it counts instances created in this
	 * process, not live ones.
	 */
	private static int activityNo = 0;
	private static int appRuns = 0;
	/**
	 * Shared by all instances: onResume sets it and onPause clears it, so it reflects the most
	 * recent transition of any instance.
	 */
	private static boolean activityVisible = false;

	public static float metricsDensity = 1.0f;
	public static float screenDensity = 1.0f;

	private String androidID;
	private String appVersion = null;
	private Boolean shortcutAdded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Registered before super.onCreate, so CoreGame already refers to this instance while the
		// base creation runs.
		CoreGame.setActivity(this);

		activityNo++;

		super.onCreate(savedInstanceState);

		logOnCreateInfo();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		metricsDensity = metrics.density;
		// Clamps the density to the range 1 to 2, and anything above 3 becomes 2.3. Examples: 0.75
		// gives 1.0, 1.5 stays 1.5, 2.625 gives 2.0, exactly 3.0 gives 2.0, and 3.5 gives 2.3.
		screenDensity = Math.min(Math.max(metricsDensity, 1.0f), 2.0f);
		if (metricsDensity > 3.0) {
			screenDensity = 2.3f;
		}
		
	}


	public String getAndroidID() {
		return androidID;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public Boolean getShortcutAdded() {
		return shortcutAdded;
	}

	public void setShortcutAdded(Boolean shortcutAdded) {
		this.shortcutAdded = shortcutAdded;
	}

	public static int getActivityNo() {
		return activityNo;
	}

	public static void setAppRuns(int appRuns) {
		CoreActivity.appRuns = appRuns;
	}

	public static int getAppRuns() {
		return appRuns;
	}
	

	private void logOnCreateInfo() {

		CoreApplication.logMsg("CoreActivity: Title = " + getTitle(), true);
		CoreApplication.logMsg("activityNo=" + getActivityNo());

		// getAndroidID returns null until onCreate has filled this field here.
		androidID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		CoreApplication.logMsg("AndroidID=" + androidID);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hides the bars again each time the window regains focus.
		if (hasFocus) {
			hideSystemUI();
		}
	}
	
	/**
	 * Starts true so the first updateUI hides the bars. hideSystemUI clears it, and the listener
	 * installed by setFullscreen sets it again when the bars become visible.
	 */
	private boolean homeBarVisible = true;

	public void updateUI() {
		if (homeBarVisible) {
			hideSystemUI();
		}
	}

	// This snippet hides the system bars.
	private void hideSystemUI() {

		if (!CoreGame.helper().enableFullscreen)
			return;
		
		// Set the content to appear under the system bars so that the content
		// doesn't resize when the system bars hide and show.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		// Set the IMMERSIVE flag.
		flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;

		final View decorView = getWindow().getDecorView();

		decorView.setSystemUiVisibility(flags);
		homeBarVisible = false;
	}

	private void showSystemUI() {
		// Keeps the layout flags so the content does not resize, but drops the hide flags so the
		// bars show.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	void setFullscreen() {

		if (!CoreGame.helper().enableFullscreen)
			return;
		
		final View decorView = getWindow().getDecorView();
		// Unlike hideSystemUI, this leaves out the layout flags and does not clear homeBarVisible.
		// The listener is installed only here, so updateUI can re-hide the bars only after
		// setFullscreen has run.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
			// System bars count as visible once neither the
			// HIDE_NAVIGATION nor the FULLSCREEN flag is set.
			if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
				homeBarVisible = true;
			}
		});
	}

	public void addShortcut() {

		CoreApplication.CoreAppInfo appInfo = CoreApplication.instance().getAppInfo();

		Intent shortcutIntent = new Intent(getApplicationContext(), appInfo.loaderClass);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		// Below Android O the legacy launcher broadcast is used; from O onward a pin request goes
		// through ShortcutManager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.appName);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(
							getApplicationContext(), appInfo.iconResource));

			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			addIntent.putExtra("duplicate", false); // May it's already there so don't duplicate
			getApplicationContext().sendBroadcast(addIntent);

		} else {

			// for android 8.0 we have to use ShortcutManager new class to create a new shortcut
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			if (shortcutManager.isRequestPinShortcutSupported()) {

				ShortcutInfo pinShortcutInfo;
				// The shortcut ID is the package name, so a pinned shortcut with that ID means
				// this app's shortcut already exists.
				pinShortcutInfo = new ShortcutInfo.Builder(getApplicationContext(), getApplicationContext().getPackageName()).
						setIcon(Icon.createWithResource(getApplicationContext(), appInfo.iconResource)).
						setIntent(shortcutIntent).
						setShortLabel(appInfo.appName).
						build();

				List<ShortcutInfo> currPinned = shortcutManager.getPinnedShortcuts();
				List<ShortcutInfo> updateShortcutList = new ArrayList<>();

				for (ShortcutInfo shortcut : currPinned) {

					if (shortcut.getId().equals(pinShortcutInfo.getId()))
						updateShortcutList.add(pinShortcutInfo);

				}
				// An empty list means no such shortcut is pinned, so a pin request is made and the
				// PendingIntent sends shortcutIntent as a broadcast on success. Otherwise the
				// existing shortcut is updated in place.
				if (updateShortcutList.isEmpty()) {

					// populate pending intent with shortcut intent
					PendingIntent successCallback = PendingIntent.getBroadcast(getApplicationContext(), 0,
							shortcutIntent, PendingIntent.FLAG_IMMUTABLE);

					// not yet pinned
					shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());

				} else
					shortcutManager.updateShortcuts(updateShortcutList);

			}

		}

	}

	@Override
	protected void onResume() {
		CoreApplication.logMsg("CoreActivity.onResume()");
		super.onResume();
		activityVisible = true;
        
	}
    
	@Override
	protected void onPause() {
		CoreApplication.logMsg("CoreActivity.onPause()");
		activityVisible = false;

        
		super.onPause();
	
	}

	@Override
	protected void onStop() {
		CoreApplication.logMsg("CoreActivity.onStop()");
		super.onStop();


	}

	@Override
	protected void onDestroy() {

		CoreApplication.logMsg("CoreActivity onDestroy()");
		// Clears CoreGame's reference to this activity and detaches the log list before the base
		// teardown.
		CoreGame.resetCoreActivity(this);
		CoreApplication.logListDetach();
		super.onDestroy();
	}

	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	        // Code 1 comes from requestBluetoothOn. Code 2 is handled as the discoverable request.
	        switch (requestCode) {
        
		        case 1: // Bluetooth enable request

					CoreApplication.logMsg("NEON_REQUEST_BT_ENABLE", true);
					// enableIntent is cleared only 7 s after the result, so requestBluetoothOn
					// does nothing during that window. Inside the lambda, this is the activity,
					// which is the same lock requestBluetoothOn uses.
					new Handler().postDelayed(() -> {
						synchronized (this) {
							enableIntent = null;
						}
					}, 7000);
	
	            break;
       
	        case 2: // Bluetooth discoverable request
	        	
				CoreApplication.logMsg("NEON_REQUEST_BT_DISCOVERABLE", true);
	            // Any result other than cancel turns on discoverability and discovery, and the
	            // status info is refreshed in both cases.
	            if (resultCode != RESULT_CANCELED) {
	            	CoreApplication.getBluetoothConnector().setDiscoverable(true);
	            	CoreApplication.getBluetoothConnector().startDiscovery();
	            }
	            
				CoreApplication.getBluetoothConnector().updateStatusInfo();
		        break;
	        
	        default:
				break;
	        }
	     
	    }
	    
	   	public static boolean isActivityVisible() {
	   		return activityVisible;
	   	}

    /**
     * Locally used helper variable to store a request from the user to enable Bluetooth.
     */
    private Intent enableIntent = null;

    /** Request that the user enable Bluetooth.
     *
     */
    public void requestBluetoothOn() {
        // A non-null enableIntent means a request is still pending, so the call does nothing. The
        // field is set before the activity starts and is cleared 7 s after its result arrives.
        boolean intentNotExists = false;

        synchronized (this) {
            if (enableIntent == null) {
                intentNotExists = true;
            }
        }

        if (intentNotExists) {
            Intent intent;
            synchronized (this) {
                intent = enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            }
			// Request code 1 sends the result to the Bluetooth-enable case in onActivityResult.
			startActivityForResult(intent, 1);
        }
    }
}
