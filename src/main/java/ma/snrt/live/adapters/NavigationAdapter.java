/*
 * Shows NavigationItem entries as rows with a text label and an icon. Each row, when clicked,
 * starts the Intent carried by its own item through the hosting activity. Rows are recycled with a
 * ViewHolder that caches both child views.
 */
package ma.snrt.live.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ma.snrt.live.R;
import ma.snrt.live.models.NavigationItem;
import ma.snrt.live.utils.CustomTextView;

public class NavigationAdapter extends BaseAdapter {

    private ArrayList<NavigationItem> mNavigationItems;
    private AppCompatActivity activity;

    public NavigationAdapter(ArrayList<NavigationItem> navigationItems, AppCompatActivity activity) {
        this.mNavigationItems = navigationItems;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return mNavigationItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mNavigationItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
      // Declared final so the click listener below can capture the item bound at this call.
      final NavigationItem item=(NavigationItem) getItem(i);
      ViewHolder holder;
        // Child views are looked up only when a row is inflated; recycled rows reuse the cached
        // references from their tag.
        if (convertView == null) {
            convertView= View.inflate(viewGroup.getContext(),R.layout.navigation_list_item,null);
            holder = new ViewHolder();
            holder.text = (CustomTextView) convertView.findViewById(R.id.nav_text);
            holder.image = (ImageView) convertView.findViewById(R.id.nav_image);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.text.setText(item.getName());
        holder.image.setImageResource(item.getResId());
        // Set again on every bind, so a recycled row launches the intent of its current item, not
        // of the item it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's Intent is started unchanged, so its target and extras are whatever
                // was set when the NavigationItem was built.
                activity.startActivity(item.getIntent());
            }
        });
        return convertView;
    }

    private static class ViewHolder
    {
        private CustomTextView text;
        private ImageView image;
    }
}
