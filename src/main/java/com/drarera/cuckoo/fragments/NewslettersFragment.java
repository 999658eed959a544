/*
 * Lists the stored newsletters and opens the tapped one in a NewsletterFragment added over this
 * one. onCreateView loads every newsletter into a NewsListAdapter and shows an empty view and a
 * toast when there are none. A long press offers sharing, which reads the newsletter again from
 * the store. A receiver registered on the first onResume refills the adapter whenever a
 * newsletters-change broadcast arrives, and onDestroy unregisters it.
 */
package com.drarera.cuckoo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.adapters.NewsListAdapter;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.database.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewslettersFragment extends Fragment {

    List<NewsItem> newsLetters = new ArrayList<NewsItem>();
    CuckooDatabaseHelper contentStore;
    ListView listView;
    NewsListAdapter adapter;
    private BroadcastReceiver receiver;



    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_letter, container, false);
        contentStore = new CuckooDatabaseHelper(getActivity());
        listView = (ListView) rootView.findViewById(R.id.news_list_view);
        TextView emptyText = (TextView) rootView.findViewById(R.id.emptyElement);

        newsLetters = contentStore.getAllNewsletters();
        Log.d("NewsLetterFragment", "data count " + newsLetters.size());
        // Made even while the list is empty, so that the change broadcast can fill it.
        adapter = new NewsListAdapter(getActivity(), R.layout.news_list_item, newsLetters);
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // getClass() runs inside the anonymous listener, so the back stack name is that
                // listener's class name, not this fragment's.
                String tag = getClass().getName();
                Bundle arguments = new Bundle();
                int newsId = ((NewsItem) adapter.getAdapter().getItem(position)).getId();
                // The id is passed as a decimal string, which NewsletterFragment parses back with
                // Integer.parseInt.
                arguments.putString("newsId", "" + newsId);

                NewsletterFragment newsItemFragment = new NewsletterFragment();
                newsItemFragment.setArguments(arguments);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // Adding rather than replacing leaves this list underneath; popping the entry
                // removes the newsletter and reveals the list again.
                transaction.add(R.id.content_frame, newsItemFragment).addToBackStack(tag).commit();


            }
        });

        // The empty view is set only when nothing was found at creation; a later broadcast fills
        // the same adapter.
        if (newsLetters.size() == 0) {
            Toast.makeText(getActivity(), getString(R.string.nothing_found), Toast.LENGTH_SHORT).show();
            listView.setEmptyView(emptyText);
            emptyText.setVisibility(View.VISIBLE);
        }


        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        NewsItem item = adapter.getItem(info.position);
        // The newsletter id becomes the menu item id, which onContextItemSelected uses to fetch it
        // again.
        menu.add(Menu.NONE, item.getId(), Menu.NONE, getString(R.string.share));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals(getString(R.string.share))) {
            NewsItem shareableItem = contentStore.getNewsletter(item.getItemId());
            Intent intent = new Intent(Intent.ACTION_SEND);
            Log.d("NewsLetterFragment", "context menu item: " + shareableItem.getId());
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareableItem.getTitle() + " <br>" +   shareableItem.getBody() ).toString());
            startActivity(Intent.createChooser(intent, getString(R.string.Share_with)));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // One receiver per instance: later resumes keep the one already registered, which stays
        // until onDestroy.
        if (receiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("CUCKOO_NEWSLETTERS_CHANGE");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("NewsLetterFragment", "CUCKOO_NEWSLETTERS_CHANGE Broadcast Recieved");
                try {
                    // The adapter is cleared, refilled from the whole store and reattached; any
                    // exception is only logged.
                    adapter.clear();
                    adapter.replaceItems(contentStore.getAllNewsletters());
                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // An IllegalArgumentException from unregistering is logged so that destruction still
            // completes.
            getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
