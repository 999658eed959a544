/*
 * Shows the stored contents as a list, opening one in a PostFragment or its permalink in a
 * PermalinkFragment. onCreate reads display options and builds the adapter with at most the first
 * 30 contents. onCreateView wraps the layout in a FrameLayout so reinflate() can rebuild it in
 * place, and initViews() chooses between the list, a progress bar and a no-internet dialog.
 * Scrolling to the end pages in 30 more rows at a time until itemCount is reached. A receiver
 * registered in onResume and removed in onDestroy reloads the list on content-change broadcasts
 * while at most 50 contents are stored, and switches the activity title between the loading text
 * and the app name.
 */
package com.drarera.cuckoo.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.adapters.ContentListAdapter;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.network.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {


    /**
     * Holds whatever getAllContents() returned in setupAdapter; the adapter is given at most its
     * first 30 entries, and later pages are read from the store rather than from this list.
     */
    List<Content> items = new ArrayList<Content>();
    CuckooDatabaseHelper contentStore;
    ListView listView;
    ContentListAdapter adapter;
    NetworkChecker networkChecker;
    private BroadcastReceiver receiver;
    private ProgressBar progressBar;
    /**
     * Number of stored contents when the views were last built; the scroll listener stops paging
     * once the list holds this many rows. The broadcast handler does not update it.
     */
    private int itemCount;


    /**
     * Writes the back stack size and each entry's name to the debug log, indexing entries from 0
     * to count - 1, so an empty stack logs only the count.
     */
    public static void logBackStack(FragmentManager fragmentManager) {

        int count = fragmentManager.getBackStackEntryCount();
        Log.d("HomeFragment Backstack ", "There are " + count + " entries");
        for (int i = 0; i <= count - 1; ++i) {
            String name = fragmentManager.getBackStackEntryAt(i).getName();
            Log.d("HomeFragment Backstack ", "entry " + i + ": " + name);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before setupAdapter(), which reads all contents from it.
        contentStore = new CuckooDatabaseHelper(getActivity());
        // Built here, before onCreateView, so initViews() can attach an adapter that already holds
        // its first page.
        setupAdapter();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("HomeFragment", "onCreateView");
        /*
        * Container that reinflate() fills with the fragment layout
        * */
        FrameLayout frameLayout = new FrameLayout(getActivity());
        // initViews() uses this checker, so it has to be created before reinflate() runs.
        networkChecker = new NetworkChecker();
        // The FrameLayout returned below stays the fragment's root view, which is what lets
        // onConfigurationChanged rebuild its contents through getView().
        reinflate(inflater, frameLayout);
        return frameLayout;
    }

    private void initViews(View rootView) {

        listView = (ListView) rootView.findViewById(R.id.content_list_view);
        // Long presses on rows then open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        Log.d("HomeFragment", "data count " + items.size());


        // The list is attached only when there are more stored contents than ids without a title;
        // for example 40 contents with 40 untitled ones leave the list without an adapter.
        // Otherwise a progress bar is shown if a network is reachable, or else the dialog asking
        // to enable one; the change broadcast attaches the adapter later.
        itemCount = contentStore.getAllContents().size();
        int titleLessItems = contentStore.getContentIdsWithoutTitle().size();
        if ((itemCount > 0 && itemCount > titleLessItems)) {
            listView.setAdapter(adapter);
            // The bar stays visible while any content still lacks a title and is hidden once none
            // do.
            if (contentStore.getContentIdsWithoutTitle().size() == 0) {
                progressBar.setVisibility(View.GONE);
            }
        } else if (networkChecker.isNetworkAvailable(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            showNoInternetDialog();
        }


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, the list is not empty and fewer rows are
                // shown than were stored. For example with itemCount 75 and 30 rows, reaching the
                // end calls loadMore(30, 30), passing the number of rows already shown as the
                // first argument.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && totalItemCount < itemCount) {
                    loadMore(totalItemCount, 30);

                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                Log.d("HomeFragment", "" + position);
                Bundle itemBundle = new Bundle();
                // The id is read from the clicked row's Content and passed on as a string under
                // ContentId.
                int itemId = ((Content) adapter.getAdapter().getItem(position)).getId();
                itemBundle.putString("ContentId", "" + itemId);

                PostFragment childFragment = new PostFragment();
                childFragment.setArguments(itemBundle);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Hiding rather than replacing keeps this fragment and its list in place; popping
                // the back stack entry reverses the add and shows it again.
                transaction.hide(HomeFragment.this);
                transaction.addToBackStack("test");
                transaction.add(R.id.content_frame, childFragment, "POST").commit();

            }
        });
    }


    private void setupAdapter() {

        // Only theme type 1 keeps image tinting on; every other branch turns it off.
        boolean tintImages = true;
        int themeResourceId = R.layout.content_list_item;

        SharedPreferences prefs = getActivity().getSharedPreferences("options", Context.MODE_PRIVATE);

        // Missing preferences mean right-to-left and theme type 3. Every ltr choice uses
        // content_list_item, while rtl picks a layout per theme, for example type 2 with rtl gives
        // content_list_item2_rtl without tinting. Any other theme number keeps content_list_item
        // with no tint.
        String direction = prefs.getString("direction", "rtl");
        if (prefs.getInt("THEME_TYPE", 3) == 1) {
            if (direction.equals("ltr")) {
                themeResourceId = R.layout.content_list_item;
            } else {
                themeResourceId = R.layout.content_list_item_rtl;
            }
        } else if (prefs.getInt("THEME_TYPE", 3) == 2) {
            if (direction.equals("ltr")) {
                themeResourceId = R.layout.content_list_item;
                tintImages = false;
            } else {
                themeResourceId = R.layout.content_list_item2_rtl;
                tintImages = false;
            }
        } else if (prefs.getInt("THEME_TYPE", 3) == 3) {
            if (direction.equals("ltr")) {
                themeResourceId = R.layout.content_list_item;
                tintImages = false;
            } else {
                themeResourceId = R.layout.content_list_item3_rtl;
                tintImages = false;
            }
        } else if (prefs.getInt("THEME_TYPE", 3) == 4) {
            if (direction.equals("ltr")) {
                themeResourceId = R.layout.content_list_item;
                tintImages = false;
            } else {
                themeResourceId = R.layout.content_list_item4_rtl;
                tintImages = false;
            }
        } else {
            tintImages = false;
        }


        adapter = new ContentListAdapter(getActivity(), themeResourceId, tintImages);
        items = contentStore.getAllContents();
        // Only the first page of 30 goes in; the rest arrive through loadMore as the user scrolls.
        if (items.size() > 30) {
            adapter.addItems(items.subList(0, 30));
        } else {
            adapter.addItems(items);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout inside the existing root view rather than replacing the fragment, so
        // views are inflated for the new configuration and initViews() wires them up again.
        super.onConfigurationChanged(newConfig);
        /*
        * Re-inflate the layout in place
        * */
        reinflate(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    /* Uses the specified inflater and containers to inflate the fragment layout */
    private void reinflate(LayoutInflater inflater, ViewGroup containerLayout) {
        // Remove all views before re-inflating
        containerLayout.removeAllViewsInLayout();

        // Because the container is passed as root, inflate attaches the layout to it and returns
        // the container, so initViews() searches within it. Clearing the container first keeps
        // only one copy of the layout.
        View childView = inflater.inflate(R.layout.home_fragment, containerLayout);
        initViews(childView);
    }


    private void loadMore(int page, int limit) {
        // Appends whatever the store returns for this offset and limit to the adapter's rows and
        // redraws the list.
        adapter.addItems(contentStore.getContentsPage(page, limit));
        adapter.notifyDataSetChanged();
    }


    private void showNoInternetDialog() {
        // The positive button only closes the dialog; the neutral one opens the system Wi-Fi
        // settings and the negative one asks NetworkChecker to enable mobile data.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(getString(R.string.requestNetworkMsg))
                .setCancelable(true)
                .setTitle(getString(R.string.no_internet))
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getString(R.string.connect_via) + getString(R.string.wifi),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        }
                )
                .setNegativeButton(getString(R.string.connect_via) + getString(R.string.mobile_data),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                networkChecker.enableMobileData(getActivity());
                            }
                        }
                );
        final AlertDialog alert = builder.create();
        alert.show();
    }


    @Override
    public void onResume() {

        super.onResume();
        // The null check keeps one receiver per fragment instance however often it resumes; it is
        // unregistered only in onDestroy, so it also hears broadcasts while paused or hidden.
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("CUCKOO_CONTENTS_CHANGE");
            intentFilter.addAction("CUCKOO_UPDATE_FINISHED");
            receiver = new BroadcastReceiver() {


                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("HomeFragment", "" + intent.getAction());

                    if (intent.getAction().equals("CUCKOO_CONTENTS_CHANGE")) {
                        getActivity().setTitle(getString(R.string.loading));
                        if (contentStore.getContentIdsWithoutTitle().size() == 0) {
                            progressBar.setVisibility(View.GONE);
                        }
                        try {

                            // Only while the store holds 50 or fewer contents is the list rebuilt
                            // from all of them; with more, the current rows are left as they are.
                            // Any exception here is only logged.
                            if (contentStore.countContents() < 51) {
                                adapter.clear();
                                adapter.addItems(contentStore.getAllContents());
                                adapter.notifyDataSetChanged();
                                listView.setAdapter(adapter);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Returning here keeps a change broadcast from reaching the finished check
                        // below.
                        return;
                    }
                    // Once updating finishes, the title set to the loading text above goes back to
                    // the app name.
                    if (intent.getAction().equals("CUCKOO_UPDATE_FINISHED")) {
                        getActivity().setTitle(getString(R.string.app_name));
                    }


                }
            };
            getActivity().registerReceiver(receiver, intentFilter);

        }
    }

    @Override
    public void onDestroy() {
        try {
            if (receiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered; that case is logged and destruction goes on.
                getActivity().unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Content item = adapter.getItem(info.position);
        // Both entries carry the content id as their item id, so onContextItemSelected tells them
        // apart by title.
        menu.add(Menu.NONE, item.getId(), Menu.NONE, getString(R.string.share));
        menu.add(Menu.NONE, item.getId(), Menu.NONE, getString(R.string.view_on_site));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The choice is matched by menu title, then the content is fetched again from the store by
        // the id kept as the item id.
        if (item.getTitle().equals(getString(R.string.share))) {

            Content shareableItem = contentStore.getContent(item.getItemId());

            Log.d("HomeFragment", shareableItem.getTitle() + shareableItem.getPermalink());
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The shared text is the title, a space, then the permalink.
            intent.putExtra(Intent.EXTRA_TEXT, shareableItem.getTitle() + " " + shareableItem.getPermalink());
            getActivity().startActivity(Intent.createChooser(intent, "Share in"));

        } else if (item.getTitle().equals(getString(R.string.view_on_site))) {
            Content viewedItem = contentStore.getContent(item.getItemId());
            openPermalink(viewedItem.getPermalink());

        }
        return true;
    }

    private void openPermalink(String permalink) {
        Bundle contentBundle = new Bundle();
        contentBundle.putString("permalink", permalink);
        PermalinkFragment permaLinkFragment = new PermalinkFragment();
        permaLinkFragment.setArguments(contentBundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Unlike a post, the permalink page replaces this fragment; the back stack entry named
        // home brings it back.
        ft.replace(R.id.content_frame, permaLinkFragment);
        ft.addToBackStack("home");
        ft.commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Logs the back stack each time the fragment attaches.
        logBackStack(getActivity().getSupportFragmentManager());

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
