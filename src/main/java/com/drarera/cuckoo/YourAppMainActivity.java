/*
 * Builds the navigation drawer and routes drawer taps, notification extras and search submits to
 * fragments in content_frame. onCreate sets up the toolbar and drawer, fills the drawer from
 * CuckooDatabaseHelper, and registers a receiver that rebuilds it on a "CUCKOO_DRAWER_CHANGE"
 * broadcast. On a fresh start it adds HomeFragment and opens any notification target, then starts
 * UpdateService. Every route ends in showFragment, except settings. openDrawerEntry maps a
 * position back to its source by counting from the end, so drawerEntries, categories and pages
 * must all come from the same buildDrawer run.
 */
package com.drarera.cuckoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.Category;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.Notice;
import com.drarera.cuckoo.fragments.CategoryFragment;
import com.drarera.cuckoo.fragments.ContactFragment;
import com.drarera.cuckoo.fragments.FavoritesFragment;
import com.drarera.cuckoo.fragments.HomeFragment;
import com.drarera.cuckoo.fragments.NewsletterFragment;
import com.drarera.cuckoo.fragments.NewslettersFragment;
import com.drarera.cuckoo.fragments.PageFragment;
import com.drarera.cuckoo.fragments.PostFragment;
import com.drarera.cuckoo.fragments.SearchFragment;
import com.drarera.cuckoo.services.UpdateService;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a toolbar with the search box, the drawer, and content_frame, where every
 * fragment of the app is shown. It starts the sync and opens what a notification points at.
 */
public class YourAppMainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Kept in the order shown. openDrawerEntry indexes it by list position, so it must be the same
     * list the adapter was given.
     */
    private List<String> drawerEntries = new ArrayList<>();
    /**
     * Filled by the last buildDrawer run, so a position past the fixed entries can be turned back
     * into a category id.
     */
    private List<Category> categories = new ArrayList<>();
    private List<Notice> pages = new ArrayList<>();
    private BroadcastReceiver drawerReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A colour stored under "action_bar" in the "options" preferences wins. Otherwise the
        // resource colour becomes "#" plus its hex ARGB, e.g. 0xFF3F51B5 gives "#ff3f51b5", a form
        // parseColor accepts.
        toolbar.setBackgroundColor(Color.parseColor(getSharedPreferences("options", MODE_PRIVATE).getString("action_bar",
                "#" + Integer.toHexString(getResources().getColor(R.color.action_bar_color)))));
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        // Called after the listener is added, so the indicator matches the drawer's current state.
        toggle.syncState();
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDrawerEntry(position);
            }
        });
        // Built once before the receiver exists, so the drawer has entries from the start.
        buildDrawer();
        drawerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                buildDrawer();
            }
        };
        // Any later broadcast rebuilds the whole drawer. onDestroy unregisters this receiver.
        registerReceiver(drawerReceiver, new IntentFilter("CUCKOO_DRAWER_CHANGE"));

        // Only on a fresh start. After recreation the fragment manager restores content_frame
        // itself, so adding HomeFragment again would stack a second copy, and the notification
        // would be opened twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new HomeFragment()).commit();
            // Runs after HomeFragment is added, so the notification's screen goes on top and Back
            // returns home.
            openNotification(getIntent().getExtras());
        }
        // Started on every onCreate, recreation included.
        startService(new Intent(this, UpdateService.class));
    }

    // The extras that the import services' notifications put on their intents.
    private void openNotification(Bundle extras) {
        // A launcher start with no extras, or extras without this key, leaves the home screen as
        // it is.
        if (extras == null || extras.getString("notificationCallBack") == null) {
            return;
        }
        Bundle args = new Bundle();
        // An unknown value matches no case and shows nothing. The null check above keeps the
        // switch from failing on a null string.
        switch (extras.getString("notificationCallBack")) {
            case "post":
                // The id arrives as "postId" but is passed on as "ContentId".
                args.putString("ContentId", extras.getString("postId"));
                showFragment(new PostFragment(), args);
                break;
            case "newsletters":
                showFragment(new NewslettersFragment(), args);
                break;
            case "newsletter":
                args.putString("newsId", extras.getString("newsId"));
                showFragment(new NewsletterFragment(), args);
                break;
        }
    }

    /**
     * Fixed entries first, contact only while the service has not switched it off, then one entry
     * per category, then one per titled page.
     */
    private void buildDrawer() {
        // A new list each time. The adapter set at the end wraps this list, and openDrawerEntry
        // reads the same one.
        drawerEntries = new ArrayList<>();
        drawerEntries.add(getString(R.string.drawer_home));
        drawerEntries.add(getString(R.string.drawer_favorites));
        drawerEntries.add(getString(R.string.drawer_newsletters));
        // A missing key counts as 1, so contact stays listed until "contact" is stored as 0.
        if (getSharedPreferences("options", MODE_PRIVATE).getInt("contact", 1) != 0) {
            drawerEntries.add(getString(R.string.drawer_contact));
        }
        drawerEntries.add(getString(R.string.drawer_settings));
        CuckooDatabaseHelper database = new CuckooDatabaseHelper(this);
        categories = database.getAllCategories();
        for (Category category : categories) {
            drawerEntries.add(category.getName());
        }
        pages = database.getAllPages();
        for (Notice page : pages) {
            drawerEntries.add(page.getTitle());
        }
        // Replacing the adapter refreshes the visible drawer with the new entries.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, drawerEntries));
    }

    private void openDrawerEntry(int position) {
        drawerLayout.closeDrawers();
        String entry = drawerEntries.get(position);
        // Counts back from the end. With 5 fixed entries, 2 categories and 3 pages the list has
        // 10, so firstPage is 7 and fixedEntries is 5. Position 8 is then pages.get(1) and
        // position 5 is categories.get(0).
        int firstPage = drawerEntries.size() - pages.size();
        int fixedEntries = firstPage - categories.size();
        Bundle args = new Bundle();
        if (position >= firstPage) {
            args.putString("pageId", String.valueOf(pages.get(position - firstPage).getId()));
            showFragment(new PageFragment(), args);
        } else if (position >= fixedEntries) {
            args.putString("catId", String.valueOf(categories.get(position - fixedEntries).getId()));
            showFragment(new CategoryFragment(), args);
        } else if (entry.equals(getString(R.string.drawer_home))) {
            showFragment(new HomeFragment(), args);
        } else if (entry.equals(getString(R.string.drawer_favorites))) {
            showFragment(new FavoritesFragment(), args);
        } else if (entry.equals(getString(R.string.drawer_newsletters))) {
            showFragment(new NewslettersFragment(), args);
        } else if (entry.equals(getString(R.string.drawer_contact))) {
            showFragment(new ContactFragment(), args);
        } else {
            // Settings opens its own activity, so it never enters content_frame's back stack.
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // Replace, not add, keeps one fragment in content_frame. Back pops to the previous
        // fragment with the pop animations. commit() runs later, so the new fragment is not found
        // right away.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle args = new Bundle();
                args.putString("query", query);
                showFragment(new SearchFragment(), args);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to SearchView's default handling. Nothing is searched until
                // submit.
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. Without it the receiver would outlive the
        // activity.
        unregisterReceiver(drawerReceiver);
        super.onDestroy();
    }
}
