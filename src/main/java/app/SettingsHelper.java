/*
 * Opens and runs the settings screen: openSettings starts SettingsActivity, which hosts a
 * SettingsFragment built from seattle_preferences. From resume until stop, the game state is
 * flagged as showing settings and the music is updated. The fragment sets up the game height
 * slider and the aspect summary. A shared-preferences listener refreshes that summary and enables
 * the restart entry when one of six listed settings changes, and clicking that entry restarts the
 * app.
 */
package app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import cz.broukpytlik.neonbase.R;

import game.BaseGame;
import game.CoreGame;

import java.util.Locale;

public class SettingsHelper
{
    public static void openSettings() {
        Intent		intent = new Intent(CoreApplication.instance().getApplicationContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		//needed when calling startActivity from outside of activity call

        CoreApplication.instance().startActivity(intent);
    }

    public static class SettingsActivity extends AppCompatActivity {
        /**
         * Used as the id of the content frame that holds the fragment.
         */
        private static final int NEON_SETTINGS_CODE = 7123;

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setId(NEON_SETTINGS_CODE);
            setContentView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // On recreation the fragment manager restores the existing fragment, so adding one
            // only when there is no saved state avoids two stacked fragments.
            if( savedInstanceState == null ) {
                SettingsFragment newFragment = new SettingsFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(NEON_SETTINGS_CODE, newFragment).commit();
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Pairs with onStop: the flag is true from resume until stop, and music is
            // re-evaluated each time it changes.
            BaseGame.state().setSettingsFragmentActive(true);
            BaseGame.mediaManager().updateMusicOrNoise();
        }

        @Override
        protected void onStop() {
            super.onStop();
            BaseGame.state().setSettingsFragmentActive(false);
            BaseGame.mediaManager().updateMusicOrNoise();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * SharedPreferences keeps its change listeners only through weak references, so this field
         * holds the listener strongly for as long as the fragment lives.
         */
        private NeonPreferenceChangeListener preferenceChangeListener = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // 690 is used only when no "game_height" value is stored yet.
            int defaultHeight = 690;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.instance().getApplicationContext());
            if( prefs != null ) {
                defaultHeight = prefs.getInt("game_height",defaultHeight);
            }

            setPreferencesFromResource(R.xml.seattle_preferences, rootKey);

            SeekBarPreference gameHeight = getPreferenceManager().findPreference("game_height");
            if( gameHeight != null ) {
                // The range is set before the value because SeekBarPreference clamps the value to
                // the current min and max; with the default max of 100, a stored 850 set first
                // would be cut to 100.
                gameHeight.setMax(900);
                gameHeight.setMin(500);
                gameHeight.setValue(defaultHeight);
            }
            else {
                CoreApplication.logMsg("SettingsActivity.SettingsFragment.onCreatePreferences game_height not found",true);
            }

            ListPreference aspect = getPreferenceManager().findPreference("aspect_ratio");
            if( aspect != null ) {
                // The initial summary puts the chosen entry first, with the detail text in
                // parentheses on the next line.
                String summary = String.format(Locale.ENGLISH,"%s\n(%s)", aspect.getEntry(), CoreGame.getString(R.string.settings_aspect_detail));
                aspect.setSummary(summary);
            }

            preferenceChangeListener = new NeonPreferenceChangeListener(getPreferenceManager());
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The restart entry restarts the whole app, and the default click handling still runs
            // afterwards.
            if( preference.getKey().equals("settings_app_restart") ) {
                CoreApplication.triggerRebirth();
            }
            return super.onPreferenceTreeClick(preference);
        }

    }

    private static class NeonPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final PreferenceManager preferenceManager;

        NeonPreferenceChangeListener(PreferenceManager preferenceManager) {
            this.preferenceManager = preferenceManager;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // After a change, the summary is rebuilt with the detail text first and the new
                // entry on the line below it.
                if (key.equals("aspect_ratio")) {
                    ListPreference aspect = preferenceManager.findPreference("aspect_ratio");
                    if (aspect != null) {
                        String summary = String.format(Locale.ENGLISH, "%s\n%s", CoreGame.getString(R.string.settings_aspect_detail), aspect.getEntry());
                        aspect.setSummary(summary);
                    }
                }

                // A change to any of these six keys enables the restart entry; this code only ever
                // enables it and never disables it.
                if( key.equals("aspect_ratio") || key.equals("game_height") || key.equals("secondary_display_background")
                        || key.equals("cross_marks") || key.equals("debug_info_vis") || key.equals("target_vis") ) {
                    Preference restartApp = preferenceManager.findPreference("settings_app_restart");
                    if (restartApp != null) {
                        restartApp.setEnabled(true);
                    }
                }
            } catch (Exception e) {
                String logString = String.format(Locale.ENGLISH, "NeonPreferenceChangeListener.onSharedPreferenceChanged() err=%s", e.getMessage());
                CoreApplication.logMsg(logString,true);
            }
        }
    }
}
