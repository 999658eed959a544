/*
 * Shows NewsItem rows with a title, a date line and a fixed logo, reusing inflated rows through a
 * holder stored in each row's tag. replaceItems swaps the whole data set, and getView reads items
 * through getItem. The date comes from parseTimestamp, which treats the stored date as epoch
 * seconds, converts it with DateFormatter and returns the hour and a zero-padded minute.
 */
package com.drarera.cuckoo.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cuckooapps.seminarema.R;
import com.drarera.cuckoo.database.NewsItem;
import com.drarera.cuckoo.utils.DateFormatter;

import java.util.Calendar;
import java.util.List;

public class NewsListAdapter extends ArrayAdapter<NewsItem> {


    private Context context;
    private int layoutResource;
    /**
     * Holds the list given to the constructor; getView reads rows through getItem.
     */
    private List<NewsItem> items;


    public NewsListAdapter(Context context, int layoutResource, List<NewsItem> items) {

        super(context, layoutResource, items);

        this.context = context;
        this.layoutResource = layoutResource;
        this.items = items;
    }

    /**
     * clear() runs first, so passing null leaves the adapter empty rather than unchanged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void replaceItems(List<NewsItem> data) {
        clear();
        if (data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.addAll(data);
            } else {
                for (NewsItem item : data) {
                    this.add(item);
                }
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NewsViewHolder holder = null;

        NewsItem item = getItem(position);


        if (row == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutResource, parent, false);

            holder = new NewsViewHolder();

            holder.title = (TextView) row.findViewById(R.id.news_title);
            holder.date = (TextView) row.findViewById(R.id.news_date);
            holder.icon = (ImageView) row.findViewById(R.id.news_icon);

            row.setTag(holder);

        } else {
            holder = (NewsViewHolder) row.getTag();
        }

        holder.title.setText(item.getTitle());
        // Seconds to milliseconds by appending "000", as in ContentListAdapter; a null date parses
        // to 0.
        String[] contentDateTime = parseTimestamp(item.getDate() + "000");
        String contentDate = contentDateTime[0];
        String hours = contentDateTime[1];
        String minutes = contentDateTime[2];

        // Shows the date, then a fixed text literal, then hour:minute with two-digit minutes, so
        // 09:05 appears as "9:05".
        holder.date.setText(contentDate + " \u0633\u0627\u0639\u062a " + hours + ":" + minutes);

        // No image is loaded for news rows; every icon is the logo.
        holder.icon.setImageResource(R.drawable.logo);

        return row;
    }


    /**
     * Unparseable input falls back to millis 0. Unlike ContentListAdapter's version, the minute is
     * padded to two digits, so 7 becomes "07" while 42 stays "42"; the hour is never padded.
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
        Log.d("year , month , day" , year+""+month+""+day+"");
        DateFormatter dateFormatter = new DateFormatter(year, month, day);
        String muslimDate = dateFormatter.convert().toString();
        return new String[]{muslimDate, String.valueOf(hours), (minutes < 10 ? "0" : "") + minutes};
    }


    private class NewsViewHolder {
        TextView title;
        TextView date;
        ImageView icon;
    }

}
