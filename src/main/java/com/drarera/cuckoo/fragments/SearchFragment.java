/*
 * Runs a text search over stored content for the "query" argument and lists the hits; tapping a
 * row opens a PostFragment, and a long press offers a share action. The list is filled once in
 * onCreateView. onCreateContextMenu stores each row's content id as the menu item id, and
 * onContextItemSelected uses that id to reload the row and build the share text.
 */
package com.drarera.cuckoo.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.drarera.cuckoo.adapters.ContentListAdapter;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {
    ListView listView;
    CuckooDatabaseHelper database;
    ContentListAdapter adapter;
    private TextView emptyView;
    List<Content> contents = new ArrayList<>();

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d("SearchFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        Bundle args = getArguments();
        // The caller must put a "query" string in the arguments; with no arguments bundle, this
        // line throws.
        String query = args.getString("query");
        database = new CuckooDatabaseHelper(getActivity());
        listView = (ListView) rootView.findViewById(R.id.content_list_view);
        contents = database.searchContents(query);
        emptyView = (TextView) rootView.findViewById(R.id.emptyElement);
        Log.d("SearchFragment", "data count " + contents.size());
        // Empty results skip the adapter, the click listener and the context menu, and show
        // emptyElement with a toast instead.
        if (contents.size() > 0) {
            adapter = new ContentListAdapter(getActivity(), R.layout.content_list_item_rtl, contents, true);
            listView.setAdapter(adapter);
            registerForContextMenu(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Fragment post = new PostFragment();
                    Bundle args = new Bundle();
                    // Here this is the anonymous listener, so the back-stack name is the
                    // listener's class name.
                    String tag = this.getClass().getName();
                    // PostFragment reads this string back with Integer.parseInt.
                    args.putString("ContentId", "" + ((Content) adapterView.getAdapter().getItem(i)).getId());

                    post.setArguments(args);
                    // add stacks the post above the results and keeps this list alive, so back
                    // pops the post and shows the list again.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).add(R.id.content_frame, post).addToBackStack(tag);
                    transaction.commit();
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.nothing_found), Toast.LENGTH_SHORT).show();
            listView.setEmptyView(emptyView);
            emptyView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu item's id is the long-pressed row's content id, which onContextItemSelected
        // uses to load that row from the database.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The group ID that this item should be added to
        menu.add(Menu.NONE, adapter.getItem(info.position).getId(), Menu.NONE, getString(R.string.share));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are matched by title because the item id is a content id, not a fixed menu id;
        // every item, matched or not, is reported as handled.
        if (item.getTitle().equals(getString(R.string.share))) {
            Content contentItem = database.getContent(item.getItemId());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            Log.d("SearchFragment", "context menu item: " + contentItem.getId());
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contentItem.getTitle() + " <br>" + contentItem.getFullText()).toString());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_with)));
        }
        return true;
    }
}
