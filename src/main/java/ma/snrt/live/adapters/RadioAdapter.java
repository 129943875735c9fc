/*
 * Shows radio channel logos in a ListView and dims every row except the one at selectedIndex. The
 * logo drawable is looked up by name, and the "lang" value in the "snrt" preferences is read again
 * on each bind. setSelectedIndex changes the highlighted row and forces a redraw.
 */
package ma.snrt.live.adapters;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import ma.snrt.live.R;
import ma.snrt.live.models.Channel;

public class RadioAdapter extends BaseAdapter {

    private ArrayList<Channel> mChannels;
    private AppCompatActivity activity;
    /**
     * -1 means nothing is selected, so every row is drawn at 0.3 alpha.
     */
    private int selectedIndex;
    public RadioAdapter(ArrayList<Channel> channels, AppCompatActivity activity) {
        this.mChannels = channels;
        this.activity = activity;
        selectedIndex = -1;
    }
    @Override
    public int getCount() {
        return mChannels.size();
    }

    @Override
    public Object getItem(int i) {
        return mChannels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        final Channel mChannel=(Channel) getItem(position);
              if (convertView == null) {
            convertView = View.inflate(viewGroup.getContext(), R.layout.radio_list_item, null);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) convertView.findViewById(R.id.channel_image);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder)convertView.getTag();
        }
        // The base name is always resolved first and replaced only for "fr". For example, img_url
        // "x" gives drawable "x", or "x_fr" when lang is "fr".
        int resId = activity.getResources().getIdentifier(activity.getPackageName()+":drawable/" + mChannel.getImg_url(), null, null);
        SharedPreferences mPrefs = activity.getSharedPreferences("snrt", 0);
        // Read on every bind with a default of "ar", so a language change shows on the next redraw
        // without recreating the adapter.
        String lang = mPrefs.getString("lang", "ar");
        if(lang.equals("fr")){
            resId = activity.getResources().getIdentifier(activity.getPackageName()+":drawable/" + mChannel.getImg_url()+"_fr", null, null);
        }
        holder.mImageView.setImageResource(resId);

        // With selectedIndex 2, row 2 is drawn fully opaque and every other row at 0.3. Alpha is
        // set on both branches, so a recycled row never keeps its old highlight.
        if(selectedIndex != -1 && position == selectedIndex)
            ViewHelper.setAlpha(convertView, 1.0f);
        else
            ViewHelper.setAlpha(convertView, 0.3f);

        return convertView;
    }

    /**
     * notifyDataSetChanged rebinds all visible rows, so the old and the new selection both update.
     */
    public void setSelectedIndex(int index){
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    private static class ViewHolder
    {
        private ImageView mImageView;
    }

}
