/*
 * Binds the row maps built by MainActivity to list rows and shows a close button only in the
 * application view. Pressing close removes that row and then tries to stop the row's package. The
 * data list is the same object as the activity's listItems, so removals here also change the
 * activity's list.
 */
package soltaro.performance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class MyAdapter extends SimpleAdapter {
    private Context context = null;
    private List<? extends Map<String, ?>> data = null;
    private ActivityManager activityManager = null;
    /**
     * Decides whether rows get a close button; it is fixed for the life of the adapter, since each
     * load makes a new adapter.
     */
    private int currentTitle = R.string.application;

    public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ActivityManager activityManager, int currentTitle) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
        this.activityManager = activityManager;
        this.currentTitle = currentTitle;
    }

    @SuppressLint({"ViewHolder", "InflateParams"}) @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Inflates a new row on every call instead of reusing convertView, so no row keeps a
        // listener or visibility set for another position.
        final View item = ((Activity)context).getLayoutInflater().inflate(R.layout.list_item, null);
        TextView title = item.findViewById(R.id.item_title);
        TextView detail = item.findViewById(R.id.item_detail);
        ImageView image = item.findViewById(R.id.item_image);
        View close = item.findViewById(R.id.item_close);

        if (currentTitle == R.string.application)
        {
            // The listener captures the position this row was bound at; removing a row calls
            // notifyDataSetChanged, which binds the rows again with their new positions.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    killApplication(position);
                }
            });

            close.setVisibility(View.VISIBLE);
        }
        else
            close.setVisibility(View.GONE);

        title.setText((String)data.get(position).get("title"));
        detail.setText((String)data.get(position).get("detail"));
        image.setImageDrawable((Drawable)data.get(position).get("image"));

        return item;
    }


    /**
     * Removes the row before stopping the package, so the list updates whether or not either stop
     * call takes effect.
     */
    public void killApplication(int itemNumber) {
        Map<String, ?> item = data.get(itemNumber);
        data.remove(itemNumber);
        notifyDataSetChanged();

        // forceStopPackage is hidden API; fall back to killing background processes when it cannot be called
        try {
            Method forceStopPackage = Class.forName("android.app.ActivityManager").getMethod("forceStopPackage", String.class);
            forceStopPackage.setAccessible(true);
            // Uses the packageName stored for the row, which only the application view puts into
            // the map.
            forceStopPackage.invoke(activityManager, (String)item.get("packageName"));
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
            activityManager.killBackgroundProcesses((String)item.get("packageName"));
        }
    }
}
