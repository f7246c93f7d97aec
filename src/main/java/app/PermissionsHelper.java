/*
 * Checks runtime permissions and, when any is missing, asks for them through a separate activity
 * that reports the outcome through a ResultReceiver callback. The static helpers build an intent
 * that carries the permission array and an optional receiver. PermissionsRequestActivity reads
 * them, records which permissions were already granted, and hosts a PermissionsFragment whose
 * creation starts the system request. When the dialog returns, the activity sends result code 1 or
 * 0 with "changed" and "granted" flags and finishes itself.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cz.broukpytlik.core.R;

import java.util.HashSet;
import java.util.Set;

public class PermissionsHelper
{
	/**
	 * Fast path: when every permission is already held, the callback gets result code 1 with a
	 * null bundle and no activity starts; otherwise the result arrives later with a bundle.
	 */
	public static void checkAndRequestPermissions(String permissions[],PermissionFragmentReceiver.Callback callback) {

		if( checkPermissions(permissions) ) {
			if( callback != null ) {
				callback.onReceiveResult(1,null);
			}
		}
		else {
			requestPermissions(permissions,callback);
		}
	}

	/**
	 * Starts the request activity from the application context. The callback is wrapped in a
	 * receiver bound to a Handler of the calling thread, so that thread needs a Looper and the
	 * callback later runs on it.
	 */
	public static void requestPermissions(String permissions[],PermissionFragmentReceiver.Callback callback) {
		Intent		intent = new Intent(CoreApplication.instance().getApplicationContext(), PermissionsRequestActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		//needed when calling startActivity from outside of activity call
		intent.putExtra("permissions", permissions);

		if( callback != null ) {
			PermissionFragmentReceiver	receiver = new PermissionFragmentReceiver(new Handler());
			receiver.setReceiver(callback);

			intent.putExtra("receiver",receiver);
		}

		CoreApplication.instance().startActivity(intent);
	}

	/**
	 * Stops at the first permission that is not granted. A null array gives false, while an empty
	 * array gives true because the loop never runs.
	 */
	public static boolean checkPermissions(String permissions[]) {
		if( permissions != null ) {
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
					Log.d("PERMISSIONS", "Permission is not granted: " + permission);
					return false;
				} else {
					Log.d("PERMISSIONS", "Permission already granted: " + permission);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * ResultReceiver is Parcelable, so it can travel in the intent extras and the saved state;
	 * results sent to it are forwarded to the wrapped callback.
	 */
	public static class PermissionFragmentReceiver extends ResultReceiver
	{
		public interface Callback {
			void onReceiveResult(int resultCode, Bundle resultData);
		}

		Callback mCallback = null;

		PermissionFragmentReceiver(Handler handler) {
			super(handler);
		}

		public void setReceiver(Callback callback) {
			mCallback = callback;
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// A receiver without a callback drops the result without reporting it.
			if( mCallback != null )
			{
				mCallback.onReceiveResult(resultCode,resultData);
			}
		}
	}

	/**
	 * Short-lived activity that holds the request state and finishes itself once the system
	 * permission dialog has returned.
	 */
	public static class PermissionsRequestActivity extends AppCompatActivity
	{
		/**
		 * Serves as the id of the content frame and as the fragment container id; it is not passed
		 * to the system as a request code.
		 */
		private static final int NEON_PERMISSIONS_REQUEST_CODE = 7123;

		ResultReceiver						receiver = null;

		private int							oldUIMode = Configuration.UI_MODE_NIGHT_UNDEFINED;
		private String[]					permissions = {};
		/**
		 * Snapshot of the permissions already granted when the frame was first built;
		 * permissionsChanged compares against it.
		 */
		private final Set<String>			initialPermissions = new HashSet<String>();
		private boolean						permissionsGranted = true; 			//false once any requested permission was denied
		private ActivityResultLauncher<String[]>	multiplePermissionLauncher;
		private boolean						isRequestLaunched = false;      	//used to avoid calling permissions repeatedly

		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			// Saved state is read first and intent extras afterwards, so the extras win when both
			// carry a value.
			if( savedInstanceState != null ) {
				permissions = savedInstanceState.getStringArray("permissions");

				if( savedInstanceState.containsKey("receiver") ) {
					receiver = savedInstanceState.getParcelable("receiver");
				}
			}

			Bundle bundle = getIntent().getExtras();
			if( bundle.containsKey("permissions") ) {
				permissions = bundle.getStringArray("permissions");
			}

			if( bundle.containsKey("receiver") ) {
				receiver = bundle.getParcelable("receiver");
			}

			// The fields are filled before super.onCreate because a saved PermissionsFragment is
			// restored inside it, and that fragment's onCreate calls requestPermissions, which
			// needs the permissions array.
			super.onCreate(savedInstanceState);

			// The frame is built only once, when no view with this id exists yet; a restored fragment is reused.
			if (findViewById(NEON_PERMISSIONS_REQUEST_CODE) == null) {		//only when the frame was not created yet

				initialPermissions.clear();
				for( String permission : permissions ) {
					if( ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED ) {
						initialPermissions.add(permission);
					}
				}

				// A fragment restored by the fragment manager only needs the frame view again;
				// with no fragment, recreateFrame also adds a new one, and that starts the
				// request.
				if( getSupportFragmentManager().findFragmentById(NEON_PERMISSIONS_REQUEST_CODE) != null ) {
					createFrame();
				}
				else {
					recreateFrame();
				}
				// Only the night-mode bits are kept, so updateDarkMode reacts to dark/light
				// switches and ignores other uiMode changes.
				oldUIMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			}
		}

		private void createFrame() {
			FrameLayout frameLayout = new FrameLayout(this);
			frameLayout.setId(NEON_PERMISSIONS_REQUEST_CODE);
			setContentView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		/**
		 * Replaces the content view and adds a fresh fragment. The new fragment's onCreate calls
		 * requestPermissions again, which returns early once a request is already running.
		 */
		private void recreateFrame() {
			createFrame();
			PermissionsFragment newFragment = new PermissionsFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(NEON_PERMISSIONS_REQUEST_CODE, newFragment).commit();
		}

		@Override
		public void onSaveInstanceState(@NonNull Bundle bundle) {
			bundle.putStringArray("permissions", permissions);
			// The receiver is saved with the permissions so a recreated activity can still report
			// to the original caller.
			bundle.putParcelable("receiver", receiver);
			super.onSaveInstanceState(bundle);
		}

		@Override
		public void onConfigurationChanged(@NonNull Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			updateDarkMode();
		}

		/**
		 * Example: switching from light (UI_MODE_NIGHT_NO) to dark (UI_MODE_NIGHT_YES) makes the
		 * masked values differ, so the frame and fragment are rebuilt; a change that keeps the
		 * theme leaves them equal and does nothing.
		 */
		private void updateDarkMode() {
			final int newUIMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			if( oldUIMode != newUIMode ) {
				recreateFrame();
				oldUIMode = newUIMode;
			}
		}

		public void setPermissions(String[] permissions) {
			this.permissions = permissions;
		}

		/**
		 * True when any requested permission's grant status differs from the snapshot. Example:
		 * for {CAMERA, RECORD_AUDIO} with only CAMERA granted at start, granting RECORD_AUDIO in
		 * the dialog flips its status from false to true and gives true; denying it leaves both
		 * statuses unchanged and gives false.
		 */
		private boolean permissionsChanged(String permissions[]) {
			boolean changed = false;

			for( String permission : permissions ) {
				boolean oldStatus = initialPermissions.contains(permission);
				boolean newStatus = ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
				if( oldStatus != newStatus) {
					changed = true;
				}
			}

			return changed;
		}

		public void requestPermissions() {
			ActivityResultContracts.RequestMultiplePermissions requestMultiplePermissions = new ActivityResultContracts.RequestMultiplePermissions();

			// Guards against a second launch, for example when recreateFrame adds another
			// fragment.
			if( isRequestLaunched ) {
				return;
			}
			isRequestLaunched = true;

			multiplePermissionLauncher =
					registerForActivityResult(requestMultiplePermissions,
							result -> {
								Log.d("PERMISSIONS", "Launcher result: " + result.toString());
								// The result maps each permission to whether it was granted; a
								// single false marks the whole request as not granted.
								if (result.containsValue(false)) {
									Log.d("PERMISSIONS", "At least one of the " +
											"permissions was not granted...");
									permissionsGranted = false;
								}

								if( receiver != null ) {
									Bundle	bundle = new Bundle();
									bundle.putBoolean("changed",permissionsChanged(permissions));
									bundle.putBoolean("granted",permissionsGranted);
									// The result code mirrors the "granted" flag: 1 when all were
									// granted, 0 otherwise.
									receiver.send((permissionsGranted ? 1 : 0),bundle);
								}

								// Finishing closes the activity after reporting, and it also
								// happens when no receiver was passed.
								this.finish();
							});
			multiplePermissionLauncher.launch(permissions);
		}
	}

	public static class PermissionsFragment extends Fragment
	{
		private boolean detached = false; 		//true after call onDetach

		@Nullable
		@Override
		public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
			// The layout is inflated with AppTheme applied over the activity's context, so it is
			// styled by that theme whatever theme the host activity uses.
			Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
			LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

			View view = localInflater.inflate(R.layout.permissions_fragment, container, false);

			return view;
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The cast requires the host to be PermissionsRequestActivity; creating this fragment
			// is what starts the permission request.
			PermissionsRequestActivity activity = (PermissionsRequestActivity)requireActivity();
			activity.requestPermissions();
		}

		@Override
		public void onDetach() {
			detached = true;
			super.onDetach();
		}
	}
}
