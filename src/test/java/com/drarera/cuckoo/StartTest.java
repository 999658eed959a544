package com.drarera.cuckoo;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.fragments.HomeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void splashOpensMainScreenAndFirstSyncFillsIt() throws Exception {
        YourAppMainActivity main = Host.launch();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(home instanceof HomeFragment);
        Host.settle();

        ListView list = (ListView) home.getView().findViewById(R.id.content_list_view);
        assertEquals(5, list.getAdapter().getCount());
        CuckooDatabaseHelper store = new CuckooDatabaseHelper(main);
        assertEquals(2, store.countNewsletters());
        assertEquals(1, store.countPages());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        assertEquals(7, drawer.getAdapter().getCount());
        assertTrue(main.getSharedPreferences("config", 0).getInt("LastUpdate", 1) > 1);
    }
}
