/*
 * Covers app start and the update cycle. It checks that the launch shows HomeFragment, which the
 * first sync then fills, and where the Picasso cache is placed. It checks that a later update
 * edits, unpublishes and adds items and stores options, that notifications open the right screens,
 * and that connectivity broadcasts start UpdateService. Data changes are made by editing readData,
 * writing it back, then calling Host.fireAlarm and Host.settle. drawerEntries lists the drawer's
 * items in order for this and the other test classes.
 */
package com.drarera.cuckoo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.fragments.HomeFragment;
import com.drarera.cuckoo.fragments.NewsletterFragment;
import com.drarera.cuckoo.fragments.NewslettersFragment;
import com.drarera.cuckoo.fragments.PostFragment;
import com.drarera.cuckoo.services.UpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void splashOpensMainScreenAndFirstSyncFillsIt() throws Exception {
        YourAppMainActivity main = Host.launch();
        // HomeFragment is already shown before settle, so the main screen appears without waiting
        // for the sync.
        assertTrue(shown(main) instanceof HomeFragment);
        Host.settle();

        ListView list = (ListView) main.findViewById(R.id.content_list_view);
        // After the first sync the store holds 5 posts, 2 newsletters and 1 page from the test
        // data.
        assertEquals(5, list.getAdapter().getCount());
        CuckooDatabaseHelper store = new CuckooDatabaseHelper(main);
        assertEquals(2, store.countNewsletters());
        assertEquals(1, store.countPages());
        assertTrue(drawerEntries(main).contains("فناوری"));
        // LastUpdate defaults to 1 here, so the check passes only if the sync stored a later time.
        assertTrue(main.getSharedPreferences("config", 0).getInt("LastUpdate", 1) > 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text of the new-posts notification (id 110110110) is the count, a space, then the
        // string resource.
        assertEquals("5 " + main.getString(R.string.New_posts_Received),
                shadowOf(notifications).getNotification(110110110).extras.getString("android.text"));
    }

    @Test
    public void picassoCachesOnExternalStorageWhenItIsMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Picasso is cleared before onCreate runs again, so setup happens once more with external
        // storage mounted.
        clearPicasso();
        Host.app().onCreate();
        assertTrue(Host.app().getCacheDir().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(new File(Host.app().getCacheDir(), "picasso-cache").isDirectory());
    }

    @Test
    public void laterUpdateAddsChangesAndRemovesAndStoresOptions() throws Exception {
        YourAppMainActivity main = syncedApp();
        JSONObject data = readData();
        // 100 s in the future, so these items count as modified after the last update time.
        long later = System.currentTimeMillis() / 1000 + 100;
        JSONObject first = data.getJSONArray("posts").getJSONObject(0).put("title", "عنوان تازه").put("modified", later);
        // The second post is unpublished, so the update must remove it: countContentById(2) is
        // expected to be 0.
        data.getJSONArray("posts").getJSONObject(1).put("published", 0).put("modified", later);
        // Id 6 is a copy of the already retitled first post with a new title, so it arrives as a
        // new post.
        data.getJSONArray("posts").put(new JSONObject(first.toString()).put("id", 6).put("title", "خبر ششم"));
        data.getJSONArray("pages").put(new JSONObject().put("id", 2).put("title", "درباره ما").put("desc1", "متن")
                .put("publish_up", 1717232400).put("published", 1).put("modified", later));
        // The update also carries styles and email; email 0 is expected to drop the contact entry
        // from the drawer.
        data.put("styles", new JSONObject().put("direction", "ltr").put("action_bar", "#ff009688")).put("email", 0);
        writeData(data);

        Host.fireAlarm();
        Host.settle();

        CuckooDatabaseHelper store = new CuckooDatabaseHelper(main);
        assertEquals("عنوان تازه", store.getContent(1).getTitle());
        assertEquals("خبر ششم", store.getContent(6).getTitle());
        assertEquals(0, store.countContentById(2));
        assertEquals("درباره ما", store.getPage(2).getTitle());
        assertEquals(2, store.countPages());
        assertEquals("ltr", main.getSharedPreferences("options", 0).getString("direction", null));
        assertEquals("#ff009688", main.getSharedPreferences("options", 0).getString("action_bar", null));
        assertFalse(drawerEntries(Host.launch()).contains(main.getString(R.string.drawer_contact)));
    }

    @Test
    public void notificationsOpenThePostTheNewsletterListAndTheNewsletter() throws Exception {
        syncedApp();
        JSONObject data = readData();
        long later = System.currentTimeMillis() / 1000 + 100;
        data.getJSONArray("posts").getJSONObject(2).put("modified", later);
        data.getJSONArray("notifications").getJSONObject(1).put("modified", later);
        writeData(data);
        Host.fireAlarm();
        Host.settle();

        // 110110 opens the changed post (the third, id 3), 114114114 opens the newsletter list,
        // and 114114 opens the changed newsletter.
        YourAppMainActivity opened = (YourAppMainActivity) Host.tapNotification(110110);
        assertTrue(shown(opened) instanceof PostFragment);
        assertEquals("3", shown(opened).getArguments().getString("ContentId"));
        assertTrue(shown((YourAppMainActivity) Host.tapNotification(114114114)) instanceof NewslettersFragment);
        opened = (YourAppMainActivity) Host.tapNotification(114114);
        assertTrue(shown(opened) instanceof NewsletterFragment);
        assertEquals(data.getJSONArray("notifications").getJSONObject(1).getString("id"),
                shown(opened).getArguments().getString("newsId"));
    }

    @Test
    public void networkComingBackStartsTheSyncAndLosingItDoesNot() {
        // The broadcast is sent while still online, so the receiver must start UpdateService.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());

        setOnline(false);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService takes intents from a queue, so null here means the offline
        // broadcast started nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    /**
     * Copies the drawer adapter's items in position order. indexOf then gives the row to click,
     * and contains tests an entry's presence by equals.
     */
    static java.util.List<Object> drawerEntries(YourAppMainActivity main) {
        ListAdapter drawer = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        java.util.List<Object> entries = new java.util.ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            entries.add(drawer.getItem(i));
        }
        return entries;
    }
}
