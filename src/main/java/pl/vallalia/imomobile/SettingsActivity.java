/*
 * Hosts a single PreferenceFragmentCompat that fills the activity's content area; the fragment
 * inflates R.xml.preferences, and the preference library stores each change by itself.
 */
package pl.vallalia.imomobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Ustawienia aplikacji, zapisywane w domyślnych SharedPreferences
 */
public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // replace rather than add, so a fragment the system restores on recreation is swapped out
    // instead of a second one being stacked on it.
    getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new SettingsFragment())
        .commit();
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences, rootKey);
    }
  }
}
