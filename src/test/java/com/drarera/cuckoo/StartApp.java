package com.drarera.cuckoo;

import android.widget.ListView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, from SplashActivity, against the site stand-in already running
 * (see README), lets the first sync finish and prints what the main screen shows.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        YourAppMainActivity main = Host.launch();
        Host.settle();
        ListView home = (ListView) main.findViewById(R.id.content_list_view);
        System.out.println("Home list:");
        for (int i = 0; i < home.getAdapter().getCount(); i++) {
            System.out.println("  " + ((Content) home.getAdapter().getItem(i)).getTitle());
        }
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  " + drawer.getAdapter().getItem(i));
        }
    }
}
