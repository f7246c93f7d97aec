/*
 * Tests the permission request flow, using the AllFilesAccess shadow in place of the all-files
 * access check. In the first test, setting up the loader opens the system all-files access page
 * and the app's permission dialog, and the loader stays at NONE. Loading runs through to COMPLETED
 * and a log file appears only after the dialog gets a grant for each requested permission and
 * AllFilesAccess.allowed is true. The second test calls PermissionsHelper.requestPermissions
 * directly and checks how a denial reaches the callback.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import device.AllFilesAccess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AllFilesAccess.class)
public class PermissionsRequestTest {

    @Test
    public void permissionsAllowedByTheUserStartTheLoader() {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = CoreApplication.instance().getPermissions();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();

        // the latest first: the permission dialog, after the system's all-files access page
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsHelper.PermissionsRequestActivity.class.getName(), request.getComponent().getClassName());
        Intent allFiles = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());
        assertEquals("package:" + app.getPackageName(), allFiles.getDataString());
        // Letting the app run with no answer from the user must leave the loader at NONE: loading
        // does not begin while the request is open.
        AppHost.run(100);
        assertEquals(LoaderActivity.Progress.NONE, loader.getProgress());

        PermissionsHelper.PermissionsRequestActivity dialog =
                Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        assertArrayEquals(permissions, asked.requestedPermissions);
        // Both kinds of access are granted before the dialog receives its result, matching a user
        // who accepted on both screens.
        AllFilesAccess.allowed = true;
        shadowOf(app).grantPermissions(permissions);
        // One PERMISSION_GRANTED entry per requested permission, the shape of result the platform
        // gives when every request is accepted.
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        dialog.onRequestPermissionsResult(asked.requestCode, permissions, granted);
        assertTrue(dialog.isFinishing());

        // Loading is waited for by its completion flag rather than by a fixed run, with 60000 as
        // the limit passed to runUntil.
        AppHost.runUntil(() -> BaseApplication.loadCompleted, 60000);
        assertEquals(LoaderActivity.Progress.COMPLETED, loader.getProgress());
        // the storage permissions open the log file
        File[] logs = new File(Environment.getExternalStorageDirectory(), "neoncore").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("seattleproject-"));
    }

    @Test
    public void aRefusalIsReportedAsUnchangedAndNotGranted() {
        // One-element arrays let the lambda store its results, since a lambda can capture only
        // effectively final locals.
        Bundle[] result = new Bundle[1];
        int[] code = {-1};
        PermissionsHelper.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                (resultCode, data) -> { code[0] = resultCode; result[0] = data; });
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionsHelper.PermissionsRequestActivity dialog =
                Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
        dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The callback fields are read only after the app has run, so a callback delivered after
        // onRequestPermissionsResult returns is still seen.
        AppHost.run(10);

        // A refusal gives result code 0, and both the granted and the changed flags in the Bundle
        // are false.
        assertEquals(0, code[0]);
        assertFalse(result[0].getBoolean("granted"));
        assertFalse(result[0].getBoolean("changed"));
        assertTrue(dialog.isFinishing());
    }
}
