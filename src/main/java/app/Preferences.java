/*
 * Saves all entries of a SharedPreferences object to a file with Java object serialization and
 * loads them back. The save writes the map from getAll() as a single object; the load reads that
 * map and copies it into the preferences through an editor. Both methods log any failure and then
 * return false.
 */
package app;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;

class Preferences
{
	static boolean saveSharedPreferencesToFile(SharedPreferences prefs,File dst) {
		boolean res = false;
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(Files.newOutputStream(dst.toPath()));
			output.writeObject(prefs.getAll());
			res = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			CoreApplication.logMsg("Preferences.saveSharedPreferencesToFile() error " + e.getMessage(),true);
		}
		finally {
			try {
				if (output != null) {
					// Flushing before close pushes buffered data to the file; a failure here is
					// logged but does not change the returned result.
					output.flush();
					output.close();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
				CoreApplication.logMsg("Preferences.saveSharedPreferencesToFile() error2 " + ex.getMessage(),true);
			}
		}
		return res;
	}

	@SuppressWarnings({"unchecked"})
	static boolean loadSharedPreferencesFromFile(SharedPreferences prefs,File src) {
		boolean res = false;
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(Files.newInputStream(src.toPath()));
			SharedPreferences.Editor prefEdit = prefs.edit();
			Map<String, Object> entries = (Map<String, Object>) input.readObject();
			// An empty map leaves the existing preferences untouched. A non-empty map replaces
			// them entirely, because clear() goes into the same edit as the puts.
			if( entries.entrySet().size() > 0 )
			{
				prefEdit.clear();
				for (Map.Entry<String, ?> entry : entries.entrySet()) {
					Object v = entry.getValue();
					String key = entry.getKey();

					// Only boolean, float, int, long and String values are copied; values of any
					// other type, such as string sets, are dropped.
					if (v instanceof Boolean)
						prefEdit.putBoolean(key, (Boolean) v);
					else if (v instanceof Float)
						prefEdit.putFloat(key, (Float) v);
					else if (v instanceof Integer)
						prefEdit.putInt(key, (Integer) v);
					else if (v instanceof Long)
						prefEdit.putLong(key, (Long) v);
					else if (v instanceof String)
						prefEdit.putString(key, (String) v);
				}
			}

			// apply() updates memory at once and writes to disk in the background, so a true
			// result does not mean the disk write has finished.
			prefEdit.apply();
			res = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			CoreApplication.logMsg("Preferences.loadSharedPreferencesFromFile() error " + e.getMessage(),true);
		}
		finally {
			try {
				if (input != null) {
					input.close();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
				CoreApplication.logMsg("Preferences.loadSharedPreferencesFromFile() error2 " + ex.getMessage(),true);
			}
		}
		return res;
	}
}
