/*
 * Drives reading a post from the home list after syncedApp. A tapped row opens PostFragment, whose
 * WebView HTML is checked. Its bottom toolbar's font, favourite, cache and category actions are
 * then used, including after coming back from the favourites screen through the back stack. A long
 * press opens a context menu: its share entry starts a chooser, and its view-on-site entry loads
 * the permalink in PermalinkFragment. The page helper is also used by ScreensTest to read the HTML
 * of newsletter and page screens.
 */
package com.drarera.cuckoo;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.fragments.CategoryFragment;
import com.drarera.cuckoo.fragments.FavoritesFragment;
import com.drarera.cuckoo.fragments.PermalinkFragment;
import com.drarera.cuckoo.fragments.PostFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadingTest extends AppTestCase {

    @Test
    public void tappedRowOpensThePostAndItsFooterWorks() {
        YourAppMainActivity main = syncedApp();
        ListView list = (ListView) main.findViewById(R.id.content_list_view);
        // Row 0 is taken as the newest post, and its fields are what the opened page must show.
        Content newest = (Content) list.getItemAtPosition(0);
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Fragment post = shown(main);
        assertTrue(post instanceof PostFragment);
        String page = page(post, R.id.post_webview);
        assertTrue(page.contains(newest.getTitle()) && page.contains(newest.getIntroText()) && page.contains(newest.getFullText()));
        // The category title and the date are fixed texts from the test data, not fields of the
        // Content checked above.
        assertTrue(page.contains("اخبار") && page.contains("1403/04/09"));

        Toolbar footer = (Toolbar) post.getView().findViewById(R.id.toolbar_bottom);
        // One font step up must give font-size:17px in the reloaded HTML.
        footer.getMenu().performIdentifierAction(R.id.options_font_inc, 0);
        assertTrue(page(post, R.id.post_webview).contains("font-size:17px"));

        footer.getMenu().performIdentifierAction(R.id.options_menu_favorite, 0);
        CuckooDatabaseHelper store = new CuckooDatabaseHelper(main);
        assertEquals(1, store.getFavoriteContents().size());
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 0);
        Fragment favorites = shown(main);
        assertTrue(favorites instanceof FavoritesFragment);
        assertEquals(1, ((ListView) favorites.getView().findViewById(R.id.content_list_view)).getCount());
        // Popping the back stack must bring the post back with its content still loaded.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(page(post, R.id.post_webview).contains(newest.getTitle()));
        // The footer is looked up again because the post's view may be rebuilt when the fragment
        // returns from the back stack.
        footer = (Toolbar) post.getView().findViewById(R.id.toolbar_bottom);
        footer.getMenu().performIdentifierAction(R.id.options_font_inc, 0);
        assertTrue(page(post, R.id.post_webview).contains("font-size:17px"));
        footer.getMenu().performIdentifierAction(R.id.clear_cache, 0);
        assertEquals(main.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the cache must not leave notification 110110, the id that StartTest taps to
        // open a post.
        assertNull(shadowOf(notifications).getNotification(110110));
        // A second favourite toggle removes the post again, leaving no favourites.
        footer.getMenu().performIdentifierAction(R.id.options_menu_favorite, 0);
        assertEquals(0, store.getFavoriteContents().size());

        footer.getMenu().performIdentifierAction(R.id.options_cat_view, 0);
        Fragment category = shown(main);
        assertTrue(category instanceof CategoryFragment);
        // The category screen gets the post's category id as the string argument catId and lists
        // the 3 posts of that category.
        assertEquals(String.valueOf(newest.getCategoryId()), category.getArguments().getString("catId"));
        assertEquals(3, ((ListView) category.getView().findViewById(R.id.content_list_view)).getCount());
    }

    @Test
    public void longPressSharesOrOpensThePostOnTheSite() {
        YourAppMainActivity main = syncedApp();
        ListView list = (ListView) main.findViewById(R.id.content_list_view);
        Content newest = (Content) list.getItemAtPosition(0);

        chooseFromContextMenu(list, main.getString(R.string.share));
        // Sharing goes through a chooser, so the real share intent is carried in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, one space, then the permalink.
        assertEquals(newest.getTitle() + " " + newest.getPermalink(), share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromContextMenu(list, main.getString(R.string.view_on_site));
        Fragment site = shown(main);
        assertTrue(site instanceof PermalinkFragment);
        WebView webView = (WebView) site.getView().findViewById(R.id.permalink_webview);
        assertEquals(newest.getPermalink(), shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Lays the list out so it has child views, then opens the context menu for the first child. It
     * clicks each dialog item whose text equals title. The looper is idled before reading the
     * dialog so that the dialog exists, and again after the click so the chosen action has run.
     */
    private static void chooseFromContextMenu(ListView list, String title) {
        HomeTest.layOut(list);
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        // Items are matched by their text, so the order of the menu entries does not matter.
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(title)) {
                items.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the HTML last passed to loadDataWithBaseURL on the fragment's WebView with the given
     * id.
     */
    static String page(Fragment fragment, int webViewId) {
        WebView webView = (WebView) fragment.getView().findViewById(webViewId);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
