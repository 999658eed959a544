/*
 * Base for Robolectric tests that run the app against a local SiteServer reading a JSON file the
 * test can rewrite. Before each test, a copy of stubs/site.json replaces DATA and MESSAGES is
 * deleted. The server starts once, on R.string.homepage's port, and a static keeps it for later
 * tests. A test edits DATA before launching, so the first sync imports the change. The helpers
 * launch and sync the app, find the shown fragment, switch connectivity, and read, extend and
 * write DATA.
 */
package com.drarera.cuckoo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.cuckooapps.seminarema.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import stubs.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs the app against the site stand-in, serving a fresh copy of stubs/site.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, so one server serves every test in the JVM. It is started once and never stopped
     * here.
     */
    private static SiteServer server;
    protected static final File DATA = new File(System.getProperty("java.io.tmpdir"), "cuckoo-site/site.json");
    /**
     * Tests read this to see what the server received. Deleting it before each test means its
     * presence can only come from that test.
     */
    protected static final File MESSAGES = new File(DATA.getParentFile(), "messages.txt");

    @Before
    public void serveFreshData() throws Exception {
        DATA.getParentFile().mkdirs();
        // Copies over the old file, so edits one test wrote to DATA do not reach the next.
        Files.copy(Paths.get("stubs/site.json"), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MESSAGES.delete();
        if (server == null) {
            URL homepage = new URL(Host.app().getString(R.string.homepage));
            server = new SiteServer(homepage.getPort(), DATA, new File("stubs/images"));
            server.start();
        }
    }

    // ApplicationExt installs Picasso's singleton in every test's application; Robolectric keeps
    // statics between tests, so the old one goes.
    @After
    public void clearPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Cleared before shutdown, so the next application can install its own singleton.
        Picasso old = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (old != null) {
            old.shutdown();
        }
    }

    /** Starts the app and lets the first sync finish. */
    protected static YourAppMainActivity syncedApp() {
        YourAppMainActivity main = Host.launch();
        Host.settle();
        return main;
    }

    /** The fragment on top of content_frame. */
    protected static Fragment shown(FragmentActivity activity) {
        // showFragment's commit() is asynchronous. Without this, findFragmentById could return the
        // previous fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkChecker's checks report offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Appends copies of items[template] with ids first..last, each published at base + id. */
    protected static void addCopies(JSONArray items, int template, int first, int last, long base) throws Exception {
        for (int id = first; id <= last; id++) {
            // Each copy is re-parsed from text, so changing its id leaves the template alone. For
            // example, first 101, last 140 and base 1700000000 append 40 items published from
            // 1700000101 to 1700000140.
            items.put(new JSONObject(items.getJSONObject(template).toString()).put("id", id).put("publish_up", base + id));
        }
    }

    protected static JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
    }

    protected static void writeData(JSONObject data) throws Exception {
        Files.write(DATA.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }
}
