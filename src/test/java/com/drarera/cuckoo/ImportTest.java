/*
 * Checks two parts of importing: that ImportAllNewsLetters resumes from the newsletter page stored
 * in the "options" preferences and not from the contents page, and that WebServiceClient instances
 * each fetch with the URL and parameters they were built with. The first test enlarges the
 * notifications data and presets both page counters. It then runs the service by hand and waits
 * for the service to stop itself. The second test builds two clients before fetching with either.
 */
package com.drarera.cuckoo;

import android.content.Intent;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.network.WebServiceClient;
import com.drarera.cuckoo.services.ImportAllNewsLetters;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends AppTestCase {

    @Test
    public void newsletterImportResumesFromItsOwnSavedPage() throws Exception {
        JSONObject data = readData();
        addCopies(data.getJSONArray("notifications"), 1, 3, 51, 1720000000);
        writeData(data);
        // The newsletter page is set to 2 and the contents page to 1. Resuming from the wrong key
        // would therefore import page 1 instead of page 2.
        Host.app().getSharedPreferences("options", 0).edit().putInt("nextNewsLetterPage", 2).putInt("nextContentsPage", 1).commit();

        // Started directly, as the service controller idles the main looper, which may store the page.
        ImportAllNewsLetters service = Robolectric.buildService(ImportAllNewsLetters.class).create().get();
        service.onStartCommand(new Intent(Host.app(), ImportAllNewsLetters.class), 0, 1);
        // The short sleep lets the import begin. At that point the service must still be running,
        // so it has not stopped itself before its work is settled.
        Thread.sleep(300);
        assertFalse(shadowOf(service).isStoppedBySelf());
        Host.settle();

        CuckooDatabaseHelper store = new CuckooDatabaseHelper(Host.app());
        // Only page 2 is expected to be imported, giving a single newsletter whose id is 1.
        assertEquals(1, store.countNewsletters());
        assertEquals("1", String.valueOf(store.getAllNewsletters().get(0).getId()));
        // A stored page of 0 means the import reached the last page and nothing is left to resume.
        assertEquals(0, Host.app().getSharedPreferences("options", 0).getInt("nextNewsLetterPage", 1));
        // Polls for up to about 3 seconds (300 steps of 10 ms) for the service to stop itself
        // after the import.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Import tasks on the thread pool each create their client, then fetch: a client created later
    // must not change what an earlier one fetches.
    @Test
    public void clientsCreatedTogetherEachFetchTheirOwnItem() throws Exception {
        String post = Host.app().getString(R.string.homepage) + Host.app().getString(R.string.post) + Host.app().getString(R.string.format);
        String cat = Host.app().getString(R.string.homepage) + Host.app().getString(R.string.cat);
        // Both clients exist before either one fetches, each with its own URL and id. Any state
        // shared between them would make one client answer the other's request.
        WebServiceClient first = new WebServiceClient(Host.app(), "Mozilla/5.0", post, "id=2");
        WebServiceClient second = new WebServiceClient(Host.app(), "Mozilla/5.0", cat, "id=1");

        assertEquals("2", new JSONObject(first.fetch()).getJSONObject("post").getString("id"));
        assertEquals("1", new JSONObject(second.fetch()).getJSONObject("cat").getString("id"));
    }
}
