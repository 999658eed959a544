package com.drarera.cuckoo;

import android.content.Intent;

import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.services.ImportAllNewsLetters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ImportTest extends AppTestCase {

    @Test
    public void newsletterImportResumesFromItsOwnSavedPage() throws Exception {
        JSONObject data = readData();
        JSONArray newsletters = data.getJSONArray("notifications");
        for (int id = 3; id <= 51; id++) {
            newsletters.put(new JSONObject(newsletters.getJSONObject(1).toString()).put("id", id).put("publish_up", 1720000000 + id));
        }
        writeData(data);
        Host.app().getSharedPreferences("options", 0).edit().putInt("nextNewsLetterPage", 2).putInt("nextContentsPage", 1).commit();

        Host.app().startService(new Intent(Host.app(), ImportAllNewsLetters.class));
        Host.settle();

        CuckooDatabaseHelper store = new CuckooDatabaseHelper(Host.app());
        assertEquals(1, store.countNewsletters());
        assertEquals("1", String.valueOf(store.getAllNewsletters().get(0).getId()));
        assertEquals(0, Host.app().getSharedPreferences("options", 0).getInt("nextNewsLetterPage", 1));
    }

    @Test
    public void importsRunningAtOnceEachStoreTheirOwnItem() throws Exception {
        syncedApp();
        JSONObject data = readData();
        long later = System.currentTimeMillis() / 1000 + 100;
        for (String kind : new String[]{"posts", "cats"}) {
            JSONArray items = data.getJSONArray(kind);
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("title", kind + " " + items.getJSONObject(i).getInt("id")).put("modified", later);
            }
        }
        writeData(data);
        Host.fireAlarm();
        Host.settle();

        CuckooDatabaseHelper store = new CuckooDatabaseHelper(Host.app());
        for (int id = 1; id <= 5; id++) {
            assertEquals("posts " + id, store.getContent(id).getTitle());
        }
        assertEquals("cats 1", store.getCategory(1).getName());
        assertEquals("cats 2", store.getCategory(2).getName());
    }
}
