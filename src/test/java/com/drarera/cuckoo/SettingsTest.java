/*
 * Exercises SettingsActivity, opened from the drawer, by calling its preference listeners directly
 * rather than through clicks. It covers the list theme choice, clearing the cache with and without
 * a network, and a manual sync. openSettings clicks the settings drawer entry and takes the
 * activity that the click started.
 */
package com.drarera.cuckoo;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.services.UpdateService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void listThemeIsStoredAndReopensTheMainScreenWithItsRows() {
        SettingsActivity settings = openSettings(syncedApp());
        Preference theme = settings.findPreference("theme_select");
        // The new value is passed as the string "1" and must be stored as the int 1 under
        // THEME_TYPE. Because the read defaults to 3, the assert fails if nothing was stored.
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "1");
        assertEquals(1, settings.getSharedPreferences("options", 0).getInt("THEME_TYPE", 3));

        // Changing the theme starts the main screen again; rows in theme 1 have a dateSection and
        // no intro text.
        ListView list = (ListView) Host.openStartedActivity().findViewById(R.id.content_list_view);
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(row.findViewById(R.id.dateSection));
        assertNull(row.findViewById(R.id.content_intro));
    }

    @Test
    public void clearCacheEmptiesTheStoreOnlyWithANetwork() {
        SettingsActivity settings = openSettings(syncedApp());
        CuckooDatabaseHelper store = new CuckooDatabaseHelper(settings);
        Preference clearCache = settings.findPreference(settings.getString(R.string.clear_cache));

        // While offline, a no-internet toast is shown and the store keeps all 5 contents from the
        // sync.
        setOnline(false);
        clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
        assertEquals(settings.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(5, store.countContents());

        setOnline(true);
        // Once online, contents and categories are emptied and every entry in the "config"
        // preferences is removed.
        clearCache.getOnPreferenceClickListener().onPreferenceClick(clearCache);
        assertEquals(0, store.countContents());
        assertEquals(0, store.countCategories());
        assertTrue(settings.getSharedPreferences("config", 0).getAll().isEmpty());
    }

    @Test
    public void syncStartsTheUpdateWithAReportAndTheToolbarTakesTheSiteColour() {
        YourAppMainActivity main = syncedApp();
        // The colour is stored as an ARGB string in "options" before settings opens, so the
        // settings toolbar must take it up.
        main.getSharedPreferences("options", 0).edit().putString("action_bar", "#ff009688").commit();
        SettingsActivity settings = openSettings(main);
        Preference sync = settings.findPreference(settings.getString(R.string.sync_data));
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);

        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // A manual sync must start UpdateService with the "report" extra set to true.
        assertTrue(started.getBooleanExtra("report", false));
        // Walks three parents up from the preference list to a root whose first child is expected
        // to be the toolbar. This depends on SettingsActivity's view layout.
        ViewGroup root = (ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertEquals(0xff009688, ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
    }

    private static SettingsActivity openSettings(YourAppMainActivity main) {
        ScreensTest.openDrawerEntry(main, main.getString(R.string.drawer_settings));
        return (SettingsActivity) Host.openStartedActivity();
    }
}
