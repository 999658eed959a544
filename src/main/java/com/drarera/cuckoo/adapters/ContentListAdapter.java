/*
 * Shows a list of Content rows, reusing each inflated row through a holder kept in the row's tag
 * so lookups run once per view. For every position, getView resolves the category name through the
 * database helper and turns the item's seconds timestamp into a date string via parseTimestamp and
 * DateFormatter. It then styles the row from the "options" preferences and loads the image with
 * Picasso, trying the disk cache first and the network second. Items come either from the list
 * passed in or from later addItems calls, and getView reads them only through getItem.
 */
package com.drarera.cuckoo.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cuckooapps.seminarema.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.drarera.cuckoo.database.Category;
import com.drarera.cuckoo.database.Content;
import com.drarera.cuckoo.database.CuckooDatabaseHelper;
import com.drarera.cuckoo.utils.ColorUtils;
import com.drarera.cuckoo.utils.DateFormatter;
import com.drarera.cuckoo.utils.ScaleTransformation;
import com.drarera.cuckoo.utils.SharedHelper;
import com.drarera.cuckoo.network.NetworkChecker;

import java.util.Calendar;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;

public class ContentListAdapter extends ArrayAdapter<Content> {

    Context context;
    int layoutResource;
    /**
     * Set only by the first constructor and stays null with the second; rows are read from
     * ArrayAdapter's own storage, never from this field.
     */
    List<Content> contents = null;
    SharedHelper sharedHelper;
    NetworkChecker networkChecker;
    /**
     * Queried once per bound row in getView to turn a non-zero category id into a name, on
     * whatever thread calls getView.
     */
    CuckooDatabaseHelper categoryStore;
    /**
     * Passed into every ScaleTransformation built in getView, including the fallback network load
     * and the logo-only branch.
     */
    private boolean tintImages = true;

    public ContentListAdapter(Context context, int layoutResource, List<Content> contents, boolean tintImages) {
        super(context, layoutResource, contents);
        this.context = context;
        this.layoutResource = layoutResource;
        this.contents = contents;
        sharedHelper = new SharedHelper();
        networkChecker = new NetworkChecker();
        categoryStore = new CuckooDatabaseHelper(context);
        this.tintImages = tintImages;
    }

    /**
     * Starts empty; rows appear only after addItems.
     */
    public ContentListAdapter(Context context, int layoutResource, boolean tintImages) {
        super(context, layoutResource);
        this.context = context;
        this.layoutResource = layoutResource;
        sharedHelper = new SharedHelper();
        networkChecker = new NetworkChecker();
        categoryStore = new CuckooDatabaseHelper(context);
        this.tintImages = tintImages;
    }

    /**
     * A null list is ignored; on API 11 and up the whole list goes in through one addAll call,
     * while older versions add the items one by one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addItems(List<Content> items) {
        if (items != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.addAll(items);
            } else {
                for (Content item : items) {
                    this.add(item);
                }
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Fallback label, kept when the category id is 0 or the stored name is null or empty.
        String category = context.getString(R.string.Uncategorised);
        Content contentObject = getItem(position);
        // Category id 0 means no category, so the database is not queried.
        if (contentObject.getCategoryId() != 0) {

            Category categoryObj = categoryStore.getCategory(contentObject.getCategoryId());
            if (categoryObj.getName() != null && !categoryObj.getName().equals(""))
                category = categoryObj.getName();
        }

        ContentViewHolder holder;


        /** Convert view check  */
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);
            /** Create viewHolder and cache */
            holder = new ContentViewHolder();
            // title, date, category and icon are used later without null checks, so the layout
            // must provide them; intro and dateSection may be missing.
            holder.title = (TextView) row.findViewById(R.id.content_title);
            holder.intro = (TextView) row.findViewById(R.id.content_intro);
            holder.date = (TextView) row.findViewById(R.id.content_date);
            holder.category = (TextView) row.findViewById(R.id.content_cat);
            holder.icon = (ImageView) row.findViewById(R.id.content_icon);
            holder.dateSection = (RelativeLayout) row.findViewById(R.id.dateSection);
            row.setTag(holder);
        } else {
            holder = (ContentViewHolder) row.getTag();
        }
        holder.title.setText(contentObject.getTitle());

        // The stored date is in seconds, so appending "000" makes milliseconds as text, e.g.
        // "1500000000" becomes "1500000000000"; a null date gives "null000", which parses to 0.
        String[] contentDateTime = parseTimestamp(contentObject.getDate() + "000");
        String contentDate = contentDateTime[0];
        String hours = contentDateTime[1];
        String minutes = contentDateTime[2];

        SharedPreferences pref = context.getSharedPreferences("options", Context.MODE_PRIVATE);

        if(holder.dateSection!=null) {
            // THEME_TYPE defaults to 3, so this tint applies only when type 1 is stored; the
            // fallback color string is the resource color in hex, e.g. 0xFF3F51B5 becomes
            // "#ff3f51b5", which Color.parseColor reads as ARGB, and alpha 70 out of 255 leaves
            // the background mostly transparent.
            if (pref.getInt("THEME_TYPE", 3) == 1) {
                holder.dateSection.setBackgroundColor(ColorUtils.brighten(Color.parseColor(pref.getString("action_bar", "#" + Integer.toHexString(context.getResources().getColor(R.color.action_bar_color)))), 1.0));
                holder.dateSection.getBackground().setAlpha(70);
            }
        }

        if(holder.intro!=null) {
            // Only types 3 and 4 fill the intro, and 3 is the default when nothing is stored; for
            // other types the intro view is not touched here.
            if (pref.getInt("THEME_TYPE", 3) == 3 || pref.getInt("THEME_TYPE", 3) == 4) {
                // The intro is hidden only when both intro and full text are null; otherwise it
                // is the intro, or the full text when there is no intro, as plain text.
                if (contentObject.getIntroText() == null && contentObject.getFullText() == null) {
                    holder.intro.setVisibility(View.GONE);
                } else {
                    holder.intro.setVisibility(View.VISIBLE);
                    try {
                        Document document = Jsoup.parse(contentObject.getIntroText() != null ? contentObject.getIntroText() : contentObject.getFullText());
                        HtmlToPlainText htmlToPlainText = new HtmlToPlainText();
                        // Line breaks are removed with no space put in their place, so "one\ntwo"
                        // shows as "onetwo" on a single line.
                        String plainText = htmlToPlainText.getPlainText(document.body()).replace("\n", "").replace("\r", "");
                        holder.intro.setText(plainText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        holder.date.setText(contentDate);





        holder.category.setText(category);
        /** Download & set image */
        String imageUrl = "";
        // The logo goes in first so a recycled row does not show the previous item's image while
        // the new one loads.
        holder.icon.setImageResource(R.drawable.logo);
        // Final copies the anonymous callbacks capture for the fallback network load.
        final ContentViewHolder currentHolder = holder;
        final boolean tint = tintImages;


        // Picasso.with returns a shared instance; turning indicators off hides the colored corner
        // markers that show where an image came from.
        final Picasso picasso = Picasso.with(context);
        picasso.setIndicatorsEnabled(false);


        imageUrl = contentObject.getImageUrl();

        // A null or empty URL takes the else branch and shows only the logo.
        if (imageUrl != null && !imageUrl.equals("")) {

            try {

                // OFFLINE restricts this attempt to cached images; fit() waits until the ImageView
                // has a size and scales to it, and the logo covers both the wait and a failure.
                picasso.load(contentObject.getImageUrl())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .transform(new ScaleTransformation(1024, 768, tintImages))
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.logo).fit()
                        .into(holder.icon, new Callback() {
                            @Override
                            public void onSuccess() {


                            }

                            // Not in the offline cache: fetch from the network
                            @Override
                            public void onError() {
                                // Same transform and placeholders, but with no network policy, so
                                // Picasso may download the image.
                                picasso.load(contentObject.getImageUrl())
                                        .transform(new ScaleTransformation(1024, 768, tint))
                                        .placeholder(R.drawable.logo)
                                        .error(R.drawable.logo)
                                        .fit()
                                        .into(currentHolder.icon, new Callback() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onError() {
                                                // Both attempts failed; the error drawable leaves
                                                // the logo showing, so only logging remains.
                                                Log.v("Picasso", "Could not fetch image");
                                                Log.d("ContentListAdapter", "img url:" + contentObject.getImageUrl() + " contentId:" + contentObject.getTitle());
                                            }
                                        });
                            }

                        });


            } catch (Exception e) {
                // Any exception thrown while building the request falls back to the logo.
                e.printStackTrace();
                holder.icon.setImageResource(R.drawable.logo);
            }

        } else {

            // The logo also goes through the same transformation, so tinting matches rows that
            // have images.
            picasso.load(R.drawable.logo)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .transform(new ScaleTransformation(1024, 768, tintImages))
                    .error(R.drawable.logo).fit().into(holder.icon);
        }

        holder.icon.setDrawingCacheEnabled(true);

        return row;
    }

    /**
     * A string that is not a number leaves millis at 0, the epoch, read in the device's time zone.
     * Returns the DateFormatter result, the hour (0 to 23) and the minute with no padding, so
     * minute 5 comes back as "5".
     */
    public String[] parseTimestamp(String timestamp) {
        long millis = 0;
        try {
            millis = Long.parseLong(timestamp);
        } catch (Exception ignored) {
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // Month are count from 0 to 11
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        DateFormatter dateFormatter = new DateFormatter(year, month, day);
        String muslimDate = dateFormatter.convert().toString();
        return new String[]{muslimDate, String.valueOf(hours), String.valueOf(minutes)};
    }


    /**
     * Cached per row through setTag, so findViewById runs only when a row is first inflated.
     */
    private class ContentViewHolder {
        TextView title;
        TextView intro;
        TextView date;
        TextView category;
        ImageView icon;
        RelativeLayout dateSection;

    }


}
