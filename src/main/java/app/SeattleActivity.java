/*
 * Main activity of the Seattle project app. It records the app version, and it refreshes and logs
 * the DeX desktop-mode state on creation, on window attachment and on configuration changes. It
 * can also show the game layout on every non-default display as an overlay window. The DeX state
 * lives in static members of DexUtil; each check updates them and checkDexMode logs them.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cz.broukpytlik.seattleproject.R;

import display.DexUtil;

import game.GameView;

import java.util.Locale;

public class SeattleActivity extends BaseActivity {
	GameView secondaryGameView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The version is looked up before super.onCreate so it is set before the base class's
			// onCreate runs. If the app's own package is not found, the version stays unset and
			// only a stack trace is printed.
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			setAppVersion(pInfo.versionName);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void afterOnCreate() {
		super.afterOnCreate();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int displayHeight = metrics.heightPixels;
		int displayWidth = metrics.widthPixels;

		DexUtil.dexModeEnabled(this);
		checkDexMode();

		boolean dualMode = DexUtil.dexDualMode;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		DexUtil.dexModeEnabled(this);
		checkDexMode();

		Display display = getWindow().getDecorView().getDisplay();

		GameView gameView = findViewById(R.id.projection_game_view);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Exceptions are logged instead of thrown, so a failing DeX check cannot crash the
		// activity during a configuration change.
		try {
			DexUtil.dexModeEnabled(newConfig);
			checkDexMode();
		}
		catch (Exception e) {
			String logString = String.format(Locale.ENGLISH,"SeattleActivity.onConfigurationChanged() err=%s",e.getMessage());
			CoreApplication.logMsg(logString);
		}
	}

	private void checkDexMode() {
		DexUtil.checkDesktopMode(this);

		// Logs "yes" or "no" for the DeX flag together with DexUtil's mode text.
		String logString = String.format(Locale.ENGLISH,"SeattleActivity.checkDexMode() DeX=%s Dex Mode=%s",DexUtil.dexModeEnabled ? "yes" : "no",DexUtil.dexModeString);
		CoreApplication.logMsg(logString,true);
	}

	/**
	 * For each display other than the default one, inflates activity_project in a context bound to
	 * that display. It adds the view there as a full-screen, non-focusable window and starts
	 * SettingsActivity from the same display context.
	 */
	private void initSecondDisplay() {
		try {
			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display mainDisplay = windowManager.getDefaultDisplay();

			DisplayManager mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Display[] displays = mDisplayManager.getDisplays();
			for (Display display : displays) {
				if (display.getDisplayId() == mainDisplay.getDisplayId()) {
					//skip the display this activity runs on
				} else {
					Context displayContext = createDisplayContext(display);
					WindowManager wm = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
					LayoutInflater inflater = (LayoutInflater) displayContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout linearLayout = new LinearLayout(displayContext);
					View view = inflater.inflate(R.layout.activity_project, linearLayout, true);
					GameView gameView = view.findViewById(R.id.projection_game_view);

					WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();
					mParams.width = WindowManager.LayoutParams.MATCH_PARENT;
					mParams.height = WindowManager.LayoutParams.MATCH_PARENT;
					mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
					mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
					mParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					mParams.flags |= 0x7f6;
					// Below Android O overlays use TYPE_SYSTEM_ALERT, and from O on apps must use
					// TYPE_APPLICATION_OVERLAY. Both need the draw-over-other-apps permission, and
					// without it addView throws.
					mParams.type = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					Display d = wm.getDefaultDisplay();
					wm.addView(view, mParams);

					Intent intent = new Intent(displayContext, SettingsHelper.SettingsActivity.class);
					// The display context is not an activity, so NEW_TASK is required to start an
					// activity from it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					displayContext.startActivity(intent);
				}
			}
		}
		catch (Exception e) {
			// The catch wraps the whole loop, so a failure on one display stops setup for the
			// remaining displays and is only logged.
			String logString = String.format(Locale.ENGLISH,"SeattleActivity.initSecondDisplay() err=%s",e.getMessage());
			CoreApplication.logMsg(logString);
		}
	}
}
