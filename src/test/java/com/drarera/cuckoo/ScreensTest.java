/*
 * Checks the screens reached from the drawer: category, favourites, search, the newsletter list, a
 * single newsletter, and static pages. It covers when lists show their empty element, and how
 * lists and drawers that are already open pick up data written with writeData after Host.fireAlarm
 * and Host.settle. Each test starts from syncedApp, sometimes after editing the readData result
 * first. openDrawerEntry clicks a drawer row by its text and returns the fragment then shown;
 * SettingsTest reuses it.
 */
package com.drarera.cuckoo;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.fragments.CategoryFragment;
import com.drarera.cuckoo.fragments.FavoritesFragment;
import com.drarera.cuckoo.fragments.HomeFragment;
import com.drarera.cuckoo.fragments.NewsletterFragment;
import com.drarera.cuckoo.fragments.NewslettersFragment;
import com.drarera.cuckoo.fragments.PageFragment;
import com.drarera.cuckoo.fragments.SearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends AppTestCase {

    @Test
    public void categoryListsItsPostsByCategoryThemeOrNothingFound() throws Exception {
        JSONObject data = readData();
        // Adds a published top-level category with no posts, so its screen must show the empty
        // element.
        data.getJSONArray("cats").put(new JSONObject().put("id", 3).put("title", "ورزش").put("parent_id", 0).put("published", 1));
        writeData(data);
        YourAppMainActivity main = syncedApp();
        // Category theme 3 is expected to give rows that include the intro text, which is checked
        // through content_intro below.
        main.getSharedPreferences("options", 0).edit().putInt("CATS_THEME_TYPE", 3).commit();

        Fragment category = openDrawerEntry(main, "فناوری");
        assertTrue(category instanceof CategoryFragment);
        ListView list = list(category, R.id.content_list_view);
        // The category فناوری holds 2 published posts in the test data.
        assertEquals(2, list.getCount());
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.content_intro));

        assertEquals(View.VISIBLE, openDrawerEntry(main, "ورزش").getView().findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void favoritesWithNoneSaysNothingFoundAndHomeLeadsBack() {
        YourAppMainActivity main = syncedApp();
        Fragment favorites = openDrawerEntry(main, Host.app().getString(R.string.drawer_favorites));
        assertTrue(favorites instanceof FavoritesFragment);
        assertEquals(View.VISIBLE, favorites.getView().findViewById(R.id.emptyElement).getVisibility());
        assertTrue(openDrawerEntry(main, Host.app().getString(R.string.drawer_home)) instanceof HomeFragment);
    }

    @Test
    public void searchListsPostsWhoseTitleOrFullTextHoldsTheWords() throws Exception {
        YourAppMainActivity main = syncedApp();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query is the first 8 characters of the fourth post's full text with its tags
        // stripped, and only that post is expected to match. substring throws if the stripped text
        // is shorter than 8 characters.
        String fullTextWords = new JSONObject(readData().getJSONArray("posts").getJSONObject(3).toString())
                .getString("fulltext").replaceAll("<[^>]*>", "").substring(0, 8);

        // Passing true submits the query, which replaces the shown fragment with the search
        // results.
        search.setQuery(fullTextWords, true);
        Fragment results = shown(main);
        assertTrue(results instanceof SearchFragment);
        assertEquals(1, list(results, R.id.content_list_view).getCount());

        // Words found in no post must leave the result list empty, with its empty element shown.
        search.setQuery("نیست‌در‌هیچ‌خبری", true);
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.emptyElement).getVisibility());
    }

    @Test
    public void newslettersListReloadsAndOpensOne() throws Exception {
        JSONObject data = readData();
        // Epoch seconds for June 20, 2024 at 09:05 in the default time zone. GregorianCalendar
        // months are zero-based, so the month is given as Calendar.JUNE.
        long nineOFive = new GregorianCalendar(2024, Calendar.JUNE, 20, 9, 5).getTimeInMillis() / 1000;
        data.getJSONArray("notifications").getJSONObject(1).put("publish_up", nineOFive);
        writeData(data);
        YourAppMainActivity main = syncedApp();
        Fragment newsletters = openDrawerEntry(main, Host.app().getString(R.string.drawer_newsletters));
        assertTrue(newsletters instanceof NewslettersFragment);
        ListView list = list(newsletters, R.id.news_list_view);
        // The newsletter with this time is listed first. Its date is expected to read 1403/03/31
        // and end with " 9:05", with the hour unpadded, and the assert message shows the actual
        // text.
        assertEquals(2, list.getCount());
        TextView date = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.news_date);
        assertTrue(date.getText().toString(), date.getText().toString().startsWith("1403/03/31") && date.getText().toString().endsWith(" 9:05"));

        // A third newsletter copied from the first, published one day later (86400 s). Its
        // modified time is 100 s in the future, so the next update sees it as changed.
        data.getJSONArray("notifications").put(new JSONObject(data.getJSONArray("notifications").getJSONObject(0).toString())
                .put("id", 3).put("title", "خبرنامه سوم").put("publish_up", nineOFive + 86400).put("modified", System.currentTimeMillis() / 1000 + 100));
        writeData(data);
        // The alarm runs the update, and settle lets it finish, so the list opened earlier can be
        // checked for the new row.
        Host.fireAlarm();
        Host.settle();
        assertEquals(3, list.getCount());

        // Row 0 is now the third newsletter, the newest one.
        list.performItemClick(null, 0, 0);
        Fragment newsletter = shown(main);
        assertTrue(newsletter instanceof NewsletterFragment);
        String page = ReadingTest.page(newsletter, R.id.news_webview);
        // Its date 1403/04/01 is one day after the date shown above. The summary text comes from
        // the first newsletter it was copied from.
        assertTrue(page.contains("خبرنامه سوم") && page.contains("1403/04/01") && page.contains("خلاصه خبرهای هفته اول خرداد."));
        ((Toolbar) newsletter.getView().findViewById(R.id.toolbar_bottom)).getMenu().performIdentifierAction(R.id.options_font_inc, 0);
        assertTrue(ReadingTest.page(newsletter, R.id.news_webview).contains("font-size:17px"));

        // Going to favourites and back must restore the open newsletter's page.
        openDrawerEntry(main, Host.app().getString(R.string.drawer_favorites));
        main.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(ReadingTest.page(newsletter, R.id.news_webview).contains("خبرنامه سوم"));
    }

    @Test
    public void newslettersListOpenedEmptyFillsWhenTheyArrive() throws Exception {
        JSONObject data = readData();
        JSONArray newsletters = data.getJSONArray("notifications");
        // The list is opened with no newsletters, and the original array is kept to be written
        // back later.
        writeData(data.put("notifications", new JSONArray()));
        YourAppMainActivity main = syncedApp();
        ListView list = list(openDrawerEntry(main, Host.app().getString(R.string.drawer_newsletters)), R.id.news_list_view);
        assertEquals(0, list.getCount());

        writeData(data.put("notifications", newsletters));
        Host.fireAlarm();
        Host.settle();
        // Both newsletters must appear in the list that was already open, and the first one must
        // open.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(shown(main) instanceof NewsletterFragment);
    }

    @Test
    public void pagesAreDrawerEntriesThatShowTheirTitleAndText() throws Exception {
        YourAppMainActivity main = syncedApp();
        Fragment page = openDrawerEntry(main, "درباره ما");
        assertTrue(page instanceof PageFragment);
        String html = ReadingTest.page(page, R.id.permalink_webview);
        // The page HTML is expected to wrap the title in h3 and to include desc1 unchanged.
        assertTrue(html, html.contains("<h3>درباره ما</h3>") && html.contains(readData().getJSONArray("pages").getJSONObject(0).getString("desc1")));

        JSONObject data = readData();
        // A second published page, modified 100 s in the future, so the update picks it up as a
        // new drawer entry.
        data.getJSONArray("pages").put(new JSONObject().put("id", 2).put("title", "قوانین").put("desc1", "<p>متن قوانین</p>")
                .put("publish_up", 1717232400).put("published", 1).put("modified", System.currentTimeMillis() / 1000 + 100));
        writeData(data);
        Host.fireAlarm();
        Host.settle();
        assertTrue(ReadingTest.page(openDrawerEntry(main, "قوانین"), R.id.permalink_webview).contains("<p>متن قوانین</p>"));
        // A newly launched main screen must also list the new page in its drawer.
        assertTrue(StartTest.drawerEntries(Host.launch()).contains("قوانین"));
    }

    /**
     * Finds the entry's row by matching the drawer adapter's items against entry with equals. It
     * fails with the entry as the message if the entry is absent. Otherwise it clicks that row and
     * returns the fragment shown afterwards.
     */
    static Fragment openDrawerEntry(YourAppMainActivity main, String entry) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        int position = StartTest.drawerEntries(main).indexOf(entry);
        assertTrue(entry, position >= 0);
        drawer.performItemClick(null, position, 0);
        return shown(main);
    }

    private static ListView list(Fragment fragment, int id) {
        return (ListView) fragment.getView().findViewById(id);
    }
}
