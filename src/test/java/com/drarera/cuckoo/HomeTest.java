/*
 * Checks the home list and ContentListAdapter. It covers paging when the list reaches its end, the
 * date, category and intro a row shows, and how a recycled row resets its intro. It also checks
 * Jalali dates and the offline dialog on an empty store. Tests needing special data edit DATA
 * before syncedApp so the first sync imports it.
 */
package com.drarera.cuckoo;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.adapters.ContentListAdapter;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.utils.ScaleTransformation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    @Test
    public void scrollingToTheEndAddsTheNextRowsOnce() throws Exception {
        JSONObject data = readData();
        // Adds 40 posts. The list first holds 30 rows, and reaching the end must grow it by 15 to
        // 45. The id set catches a page loaded twice.
        addCopies(data.getJSONArray("posts"), 0, 101, 140, 1700000000);
        writeData(data);
        syncedApp();
        // A second launch reads the store the first sync filled, and its list is the one checked.
        ListView list = (ListView) Host.launch().findViewById(R.id.content_list_view);
        assertEquals(30, list.getCount());

        list.setSelection(29);
        // Measuring and laying out at 480 by 800 makes the selection of the last row take effect.
        layOut(list);

        assertEquals(45, list.getCount());
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Content) list.getItemAtPosition(i)).getId());
        }
        assertEquals(45, ids.size());
    }

    @Test
    public void rowShowsCategoryJalaliDateAndPlainIntro() throws Exception {
        JSONObject data = readData();
        // Local noon on 2024-12-16, divided by 1000 because publish_up holds seconds. It must show
        // as 1403/09/26.
        long noon = new GregorianCalendar(2024, Calendar.DECEMBER, 16, 12, 0).getTimeInMillis() / 1000;
        // The HTML tags must be stripped, leaving "متن کوتاه".
        data.getJSONArray("posts").getJSONObject(0).put("publish_up", noon).put("introtext", "<p>متن <b>کوتاه</b></p>");
        writeData(data);
        ListView list = (ListView) syncedApp().findViewById(R.id.content_list_view);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1403/09/26", ((TextView) row.findViewById(R.id.content_date)).getText().toString());
        assertEquals("اخبار", ((TextView) row.findViewById(R.id.content_cat)).getText().toString());
        assertEquals("متن کوتاه", ((TextView) row.findViewById(R.id.content_intro)).getText().toString());
    }

    @Test
    public void recycledRowShowsItsOwnIntroAndTintedImagesAreCachedApart() {
        ContentListAdapter adapter = new ContentListAdapter(Host.app(), R.layout.content_list_item3_rtl, false);
        // Three posts: no text, intro only, and full text only. The third must show its full text
        // where the intro is null.
        adapter.addItems(Arrays.asList(post(null, null), post("<p>متن</p>", null), post(null, "<p>خلاصه</p>")));
        ListView parent = new ListView(Host.app());

        View row = adapter.getView(0, null, parent);
        assertEquals(View.GONE, row.findViewById(R.id.content_intro).getVisibility());
        // Passing the previous row back in recycles it, so the hidden intro must be made visible
        // again.
        row = adapter.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.content_intro).getVisibility());
        assertEquals("متن", ((TextView) row.findViewById(R.id.content_intro)).getText().toString());
        row = adapter.getView(2, row, parent);
        assertEquals("خلاصه", ((TextView) row.findViewById(R.id.content_intro)).getText().toString());

        // Picasso caches results by transformation key. Keys differing only in the boolean keep
        // tinted and plain images apart.
        assertNotEquals(new ScaleTransformation(1024, 768, true).key(), new ScaleTransformation(1024, 768, false).key());
    }

    @Test
    public void listDatesAreSolarHijri() {
        ContentListAdapter adapter = new ContentListAdapter(Host.app(), R.layout.content_list_item, false);
        // Cases: the first day of 1396, the last day of 1403, the first day of 1400, and the
        // Gregorian leap day 2000-02-29, which gives 1378/12/10.
        assertEquals("1396/01/01", adapter.parseTimestamp(millis(2017, Calendar.MARCH, 21))[0]);
        assertEquals("1403/12/30", adapter.parseTimestamp(millis(2025, Calendar.MARCH, 20))[0]);
        assertEquals("1400/01/01", adapter.parseTimestamp(millis(2021, Calendar.MARCH, 21))[0]);
        assertEquals("1378/12/10", adapter.parseTimestamp(millis(2000, Calendar.FEBRUARY, 29))[0]);
    }

    @Test
    public void offlineWithEmptyStoreOffersNetworkSettings() {
        setOnline(false);
        Host.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog == null);
        // Exactly one dialog, so an empty offline start does not stack dialogs.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // The negative button must start Settings.ACTION_DATA_ROAMING_SETTINGS, the action that
        // NetworkChecker.enableMobileData sends.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    static void layOut(View view) {
        // Exact specs give the list a fixed 480 by 800 area to fill with rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static Content post(String introText, String fullText) {
        // Only the intro and full text vary. The id, title and timestamp stay the same for every
        // row.
        return new Content(1, "عنوان", introText, fullText, 0, "1719655200", 0, 0, 1, "", "");
    }

    private static String millis(int year, int month, int day) {
        // parseTimestamp gets milliseconds here, while publish_up in DATA is in seconds. Noon
        // keeps the instant well inside the day.
        return String.valueOf(new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis());
    }
}
