/*
 * Checks that log lines written before storage permission exists are not lost: they are held in
 * memory, with only the newest surviving, and after permission is granted and logReinit is called
 * one timestamp-named file in the external "neoncore" folder holds them, followed by later lines.
 * It also checks that every line reaches logcat under the "Seattle" tag, while the on-screen view,
 * attached last, shows only the lines logged with the second argument true.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    @Test
    public void theLogFileHoldsTheLinesLoggedBeforeAndAfterItWasOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), "neoncore");
        for (int i = 0; i < 3000; i++) {
            CoreApplication.logMsg("waiting line " + i);
        }
        CoreApplication.logMsg("line before the permissions", true);
        // listFiles returns null when the folder does not exist, so no log file or folder was made
        // before permission.
        assertNull(folder.listFiles());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting alone is not enough: logReinit runs after it so the logger can open its file,
        // and the buffered lines must land before the next one.
        CoreApplication.logReinit();
        CoreApplication.logMsg("line after the permissions");
        File[] logs = folder.listFiles();
        assertEquals(1, logs.length);
        // The name is "seattleproject-" then a four-digit group and two-digit groups separated by
        // dashes and underscores, ending in ".log".
        assertTrue(logs[0].getName().matches("seattleproject-\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.log"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        int before = indexOf(lines, "line before the permissions");
        int after = indexOf(lines, "line after the permissions");
        assertTrue(before >= 0 && after > before);
        // while no file was open, only the latest lines were kept
        assertTrue(lines.size() < 3000);
        assertEquals(-1, indexOf(lines, "waiting line 0"));
        // The newest waiting line sits right before the flagged one, so the kept lines stay in
        // order up to the last logged.
        assertEquals(before - 1, indexOf(lines, "waiting line 2999"));

        // logcat gets every line; the on-screen view the lines marked for it, kept until it attaches
        assertTrue(ShadowLog.getLogsForTag("Seattle").stream().anyMatch(l -> l.msg.equals("line after the permissions")));
        EditText view = new EditText(app);
        ScrollView scroll = new ScrollView(app);
        scroll.addView(view);
        CoreApplication.logListAttach(scroll, view);
        CoreApplication.logMsg("line on the screen", true);
        // Lets pending work run before the view's text is read.
        AppHost.run(10);
        String shown = view.getText().toString();
        assertTrue(shown.contains("line before the permissions"));
        assertTrue(shown.contains("line on the screen"));
        // This line was logged without the flag, so it reached the file and logcat but not the
        // view.
        assertFalse(shown.contains("line after the permissions"));
    }

    /**
     * Matches on the ending " " + msg so any prefix the logger puts before the message is ignored;
     * returns the first match or -1.
     */
    private static int indexOf(List<String> lines, String msg) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith(" " + msg)) {
                return i;
            }
        }
        return -1;
    }
}
