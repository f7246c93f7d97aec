/*
 * Checks the second variant of the app, selected by running under SeattleSecondApplication. Its
 * loader must draw the title "Seattle projection game 2" first, and must hand over to
 * SeattleSecondActivity. That activity still uses the seattleproject preferences path, pins a
 * shortcut labelled "Seattle 2" with the corona_icon_g icon, and logs under the "Seattle 2" tag. A
 * configuration change must add a third DeX status line to the two already logged.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import cz.broukpytlik.seattleproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleSecondApplication.class)
public class SecondVariantTest {

    @Test
    public void theSecondVariantLoadsIntoItsOwnActivityWithItsOwnTitle() {
        LoaderActivity loader = AppHost.load();
        // The loader's root content view is drawn onto a 1280x720 bitmap canvas so that the shadow
        // canvas records its text calls; event 0 is the first text drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        ((ViewGroup) loader.findViewById(android.R.id.content)).getChildAt(0).draw(canvas);
        assertEquals("Seattle projection game 2", shadowOf(canvas).getDrawnTextEvent(0).text);

        ActivityController<? extends Activity> main = AppHost.startNext();
        BaseActivity activity = (BaseActivity) main.get();
        assertEquals(SeattleSecondActivity.class, activity.getClass());
        assertTrue(activity.getConfigFilename().getPath().endsWith("/seattleproject/preferences.txt"));
        ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("Seattle 2", shortcut.getShortLabel());
        assertEquals(R.drawable.corona_icon_g, shortcut.getIcon().getResId());
        assertTrue(ShadowLog.getLogsForTag("Seattle 2").size() > 0);

        // DeX: logged on create, on attach and on a configuration change
        main.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // Exactly three lines are expected: one from onCreate, one from attach, and one from the
        // configurationChange call just above.
        assertEquals(3, ShadowLog.getLogsForTag("Seattle 2").stream()
                .filter(l -> l.msg.equals("SeattleActivity.checkDexMode() DeX=no Dex Mode=off")).count());
    }
}
