/*
 * Shows the app's settings screen, either as one flat list (before Honeycomb or on screens below
 * xlarge) or as headers with fragments on xlarge screens. onPostCreate injects a toolbar coloured
 * from the "options" preferences, then setupPreferences fills the flat list and wires its
 * listeners. Font, theme and category-theme choices are stored as ints in "options", and the main
 * activity is relaunched to apply them. Clearing the cache wipes the database tables and the
 * "config" preferences, and syncing starts UpdateService; both run only when a network is
 * available. In fragment mode only the plain XML is loaded and no listeners are attached.
 */
package com.drarera.cuckoo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.network.NetworkChecker;
import com.drarera.cuckoo.services.UpdateService;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * getDeclaredClasses lists member classes but not anonymous ones, so this holds the three
     * static fragment classes at the bottom; isValidFragment checks names against it.
     */
    static final Class<?>[] declaredInnerClasses = SettingsActivity.class.getDeclaredClasses();
    /**
     * Turns a new preference value into its summary text and returns true so the value is still
     * stored.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Maps the stored value to its entry index, for example value "2" at index 1 shows
                // entries[1]; an unknown value gives -1 and clears the summary.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value means the user picked silence.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    // A URI that no longer resolves to a ringtone leaves the summary blank.
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String title = ringtone.getTitle(preference.getContext());
                        preference.setSummary(title);
                    }
                }

            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Masks out the size bits of screenLayout; only the xlarge bucket passes, so
     * large-but-not-xlarge screens count as small here.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * True for any device below Honeycomb or any screen that is not xlarge; this selects the
     * single-list mode in setupPreferences and onBuildHeaders.
     */
    private static boolean useSimplePreferences(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
                !isLargeScreen(context);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The listeners below write to the same "options" file.
        SharedPreferences settings = getSharedPreferences("options", MODE_PRIVATE);
        // Both branches assign the toolbar, so the navigation listener below always has a view to
        // attach to.
        Toolbar bar=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Assumes the list's third ancestor in the platform preference layout is a
            // LinearLayout, and puts the toolbar at index 0 of it so it sits above the list.
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
            // The default colour comes from Integer.toHexString of the ARGB resource value, for
            // example 0xFF3F51B5 becomes "#ff3f51b5", which parseColor reads as #AARRGGBB.
            bar.setBackgroundColor(Color.parseColor(settings.getString("action_bar",
                    "#" + Integer.toHexString(getResources().getColor(R.color.action_bar_color)))));
            root.addView(bar, 0);
        } else {
            ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
            ListView preferenceList = (ListView) group.getChildAt(0);
            // Removes the list and adds it back before the toolbar, so the toolbar sits over the
            // list's top edge.
            group.removeAllViews();
            bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, group, false);
            bar.setBackgroundColor(Color.parseColor(settings.getString("action_bar",
                    "#" + Integer.toHexString(getResources().getColor(R.color.action_bar_color)))));

            TypedValue tv = new TypedValue();
            // getHeight is still 0 before layout, so without the theme attribute the padding stays
            // 0.
            int actionBarHeight = bar.getHeight();
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            // Padding by the action bar height keeps the first rows from hiding under the toolbar.
            preferenceList.setPadding(0, actionBarHeight, 0, 0);
            group.addView(preferenceList);
            group.addView(bar);
        }

        // The toolbar's navigation button closes the settings screen.
        bar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs after the toolbar is in place, because it reads the list view and fills the
        // preference screen.
        setupPreferences();
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setupPreferences() {
        // In multi-pane mode nothing is added here; the headers and fragments supply the content
        // instead.
        if (useSimplePreferences(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ListView listView = getListView();
                listView.setLayoutDirection(ListView.LAYOUT_DIRECTION_RTL);
            }
            // Order of these calls sets display order, so the theme category header lands right
            // before the data-sync items.
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_notification);
            addPreferencesFromResource(R.xml.pref_font);
            PreferenceCategory catTheme = new PreferenceCategory(this);
            catTheme.setTitle(R.string.pref_header_change_theme);
            getPreferenceScreen().addPreference(catTheme);
            addPreferencesFromResource(R.xml.pref_data_sync);

            // Each key looked up here must exist in the XML loaded above, or the cast or the
            // listener call fails.
            ListPreference font = (ListPreference) findPreference("font_size_select");
            font.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences settings = getSharedPreferences("options", MODE_PRIVATE);
                    // The list values must be integer strings or parseInt throws; commit writes
                    // synchronously, so the main activity reads the new size when it starts.
                    settings.edit().putInt("FONT_SIZE", Integer.parseInt(newValue.toString())).commit();
                    Intent intent = new Intent(SettingsActivity.this, YourAppMainActivity.class);
                    startActivity(intent);
                    // Returning false keeps the ListPreference from saving its own value, so the
                    // choice lives only under FONT_SIZE in "options".
                    return false;
                }
            });

            ListPreference theme = (ListPreference) findPreference("theme_select");
            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences settings = getSharedPreferences("options", MODE_PRIVATE);
                    // Same pattern as the font size: the int goes to THEME_TYPE and the main
                    // activity restarts to apply it.
                    settings.edit().putInt("THEME_TYPE", Integer.parseInt(newValue.toString())).commit();
                    Intent intent = new Intent(SettingsActivity.this, YourAppMainActivity.class);
                    startActivity(intent);
                    return false;
                }
            });

            ListPreference catsTheme = (ListPreference) findPreference("cats_theme_select");
            catsTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences settings = getSharedPreferences("options", MODE_PRIVATE);
                    // Stored under CATS_THEME_TYPE, and returning false again leaves the
                    // preference's own value unchanged.
                    settings.edit().putInt("CATS_THEME_TYPE", Integer.parseInt(newValue.toString())).commit();
                    Intent intent = new Intent(SettingsActivity.this, YourAppMainActivity.class);
                    startActivity(intent);
                    return false;
                }
            });

            Preference clearCache = findPreference(getString(R.string.clear_cache));
            clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NetworkChecker checker = new NetworkChecker();
                    boolean connectionExist = checker.isNetworkAvailable(SettingsActivity.this);
                    // Only with a connection, so the data removed here can be fetched again.
                    if (connectionExist) {
                        Toast.makeText(SettingsActivity.this, getString(R.string.cache_cleared), Toast.LENGTH_SHORT).show();
                        CuckooDatabaseHelper helper = new CuckooDatabaseHelper(SettingsActivity.this);
                        SQLiteDatabase db = helper.getWritableDatabase();
                        // Empties the app's tables, and the next line wipes every key in the
                        // "config" file, not the "options" file used for display settings.
                        helper.clearTables(db);
                        SharedPreferences settings = getSharedPreferences("config", MODE_PRIVATE);
                        settings.edit().clear().commit();
                        // Relaunches the main activity so it starts from the cleared state.
                        Intent intent = new Intent(SettingsActivity.this, YourAppMainActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(SettingsActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                    // Returns true in both branches, marking the click as handled.
                    return true;
                }
            });

            Preference syncData = findPreference(getString(R.string.sync_data));
            syncData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    NetworkChecker checker = new NetworkChecker();
                    boolean connectionExist = checker.isNetworkAvailable(SettingsActivity.this);
                    if (connectionExist) {
                        Toast.makeText(SettingsActivity.this, getString(R.string.sync_data_started), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(SettingsActivity.this, UpdateService.class);
                        // The "report" extra tells UpdateService that the user asked for this
                        // sync.
                        intent.putExtra("report", true);
                        startService(intent);
                    } else {
                        Toast.makeText(SettingsActivity.this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        boolean isValid = false;
        for (Class<?> innerClass : declaredInnerClasses) {
            if (innerClass.getName().equals(fragmentName)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this) && !useSimplePreferences(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // In single-list mode no headers are loaded, so the list built in setupPreferences is
        // shown.
        if (!useSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
        }
    }
}
