/*
 * Tests two settings rules. Saving a store to a file and loading it into another store must carry
 * boolean, float, int, long and String values, leave out the string set and remove the stale key.
 * An empty file or a file that fails to load must leave the target store as it was.
 * changeLocaleBySettings must keep the current locale for a null, "default" or same-language
 * game_language, and must switch both the default locale and the resource configuration for
 * another language.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @Test
    public void preferencesFileRoundTripsEachValueTypeAndKeepsTheStoreOnAnEmptyOrBrokenFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "preferences.txt");
        SharedPreferences saved = context.getSharedPreferences("saved", Context.MODE_PRIVATE);
        saved.edit().putBoolean("localPlayerEnabled", true).putFloat("f", 1.5f).putInt("gameLevel", 2)
                .putLong("l", 1L << 40).putString("Polygon1", "1;2;3;4").putStringSet("set", Set.of("a")).commit();
        SharedPreferences loaded = context.getSharedPreferences("loaded", Context.MODE_PRIVATE);
        loaded.edit().putInt("stale", 1).commit();

        assertTrue(Preferences.saveSharedPreferencesToFile(saved, file));
        assertTrue(Preferences.loadSharedPreferencesFromFile(loaded, file));
        Map<String, Object> expected = new HashMap<>(saved.getAll());
        // The string set is not expected to come back from the file, so it is left out of the
        // values to compare.
        expected.remove("set");
        assertEquals(expected, loaded.getAll());

        // Saving an empty store gives a file with no values; loading that file returns true but
        // leaves loaded as it was instead of clearing it.
        assertTrue(Preferences.saveSharedPreferencesToFile(context.getSharedPreferences("empty", Context.MODE_PRIVATE), file));
        assertTrue(Preferences.loadSharedPreferencesFromFile(loaded, file));
        assertEquals(expected, loaded.getAll());

        // A bare gameLevel=3 line is content the loader rejects: it returns false and changes
        // nothing, so gameLevel stays 2.
        Files.write(file.toPath(), "gameLevel=3".getBytes());
        assertFalse(Preferences.loadSharedPreferencesFromFile(loaded, file));
        assertEquals(expected, loaded.getAll());
    }

    @Test
    public void onlyAnotherLanguageChangesTheLocale() {
        BaseApplication app = BaseApplication.instance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Locale current = Locale.getDefault();
        // Putting null removes game_language from the store, so the case with no language set is
        // covered along with "default" and the current language.
        for (String language : new String[] {null, "default", current.getLanguage()}) {
            prefs.edit().putString("game_language", language).commit();
            app.changeLocaleBySettings(app);
            assertEquals(current, Locale.getDefault());
            assertEquals(current, app.getResources().getConfiguration().getLocales().get(0));
        }

        prefs.edit().putString("game_language", "cs").commit();
        app.changeLocaleBySettings(app);
        assertEquals("cs", Locale.getDefault().getLanguage());
        assertEquals("cs", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
