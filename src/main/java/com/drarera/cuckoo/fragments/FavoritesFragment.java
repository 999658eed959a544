/*
 * Lists the contents marked as favorites in the local database and lets the user open or share
 * them. onCreate loads the favorites once and builds the adapter with a layout chosen from
 * preferences. onCreateView attaches that adapter, or shows an empty text view and a toast when
 * there are no favorites. A tap adds a PostFragment for the row over this list, and a long press
 * offers a share entry whose menu item id is the row's content id.
 */
package com.drarera.cuckoo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

public class FavoritesFragment extends Fragment {

    ListView listView;
    ContentListAdapter adapter;
    CuckooDatabaseHelper database;
    int currentId = 0;
    /**
     * Replaced in onCreate by the favorites the database returns.
     */
    List<Content> items = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new CuckooDatabaseHelper(getActivity());
        Bundle args = getArguments();
        Log.d("FavoritesFragment", "onCreate " + currentId);
        // Loaded once in onCreate; onCreateView only reads this list and does not query again.
        items = database.getFavoriteContents();
        // setupAdapter hands items to the adapter, so it must run after the load above.
        setupAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.category_fragment, container, false);
        listView    = (ListView) rootView.findViewById(R.id.content_list_view);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.emptyElement);

        Log.d("FavoritesFragment", "data count " +items.size());
        // With at least one favorite, the adapter, the context menu and the tap handler are set
        // up; otherwise none of them is.
        if(items.size()>0){
            String direction = getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getString("direction","rtl");
            listView.setAdapter(adapter);
            // Makes a long press call onCreateContextMenu with the pressed row's position.
            registerForContextMenu(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The anonymous listener's class name, for example FavoritesFragment$1, names
                    // the back stack entry.
                    String tag = this.getClass().getName();
                    Bundle arguments = new Bundle();
                    // PostFragment gets the id as a string, so 15 is passed as "15".
                    arguments.putString("ContentId", ((Content)parent.getAdapter().getItem(position)).getId()+"");
                    PostFragment postFragment = new PostFragment();
                    postFragment.setArguments(arguments);
                    // The post is added over this fragment rather than replacing it, and Back pops
                    // the entry to return to the favorites list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                            .add(R.id.content_frame, postFragment)
                            .addToBackStack(tag)
                            .commit();
                }
            });
        }else{
            Toast.makeText(getActivity(), getString(R.string.nothing_found),Toast.LENGTH_SHORT).show();
            // The list has no adapter in this branch, so the empty view set here is what shows.
            listView.setEmptyView(emptyTextView);
            emptyTextView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    // Picks the list item layout from the saved theme type and text direction
    private void setupAdapter(){
        // A missing "CATS_THEME_TYPE" reads as 1 and a missing "direction" as "rtl". Any direction
        // but "ltr" takes the rtl layouts, and types outside 1–4 keep content_list_item. Only type
        // 1 tints images. For example, type 2 with "rtl" gives content_list_item2_rtl and
        // untinted images.
        int theme = R.layout.content_list_item;
        boolean tintImages = false;
        String direction = getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getString("direction", "rtl");
        if(getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getInt("CATS_THEME_TYPE",1)==1){
            if(direction.equals("ltr")){
                tintImages = true;
                theme = R.layout.content_list_item;
            }else{
                tintImages = true;
                theme = R.layout.content_list_item_rtl;
            }
        }else if(getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getInt("CATS_THEME_TYPE",1)==2){
            if(direction.equals("ltr")) {
                theme = R.layout.content_list_item;
            }else{
                theme = R.layout.content_list_item2_rtl;
            }
        }else if(getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getInt("CATS_THEME_TYPE",1)==3){
            if(direction.equals("ltr")) {
                theme = R.layout.content_list_item;
            }else{
                theme = R.layout.content_list_item3_rtl;
            }
        }else if (getActivity().getSharedPreferences("options", Context.MODE_PRIVATE).getInt("CATS_THEME_TYPE",1)==4) {
            if(direction.equals("ltr")) {
                theme = R.layout.content_list_item;
            }else{
                theme = R.layout.content_list_item4_rtl;
            }
        }
        adapter = new ContentListAdapter(getActivity(),theme,tintImages);
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row's content id becomes the menu item id, and the share title is what
        // onContextItemSelected compares against.
        menu.add(Menu.NONE, adapter.getItem(info.position).getId(), Menu.NONE, getString(R.string.share));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A menu item with any other title falls through, and true is still returned, marking the
        // selection as handled.
        if (item.getTitle().equals(getString(R.string.share))) {
            // Fetched by id from the database rather than taken from the adapter row.
            Content data = database.getContent(item.getItemId());
            Intent share = new Intent(Intent.ACTION_SEND);
            Log.d("FavoritesFragment", "context menu item: " + data.getId());

            share.setType("text/plain");
            // Title and full text are joined with a break tag and passed through Html.fromHtml, so
            // the shared text carries no markup; a title of "<b>Tip</b>" becomes "Tip".
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(data.getTitle()+" <br>"+data.getFullText()).toString());
            startActivity(Intent.createChooser(share, getString(R.string.Share_with)));
        }
        return true;
    }
}
