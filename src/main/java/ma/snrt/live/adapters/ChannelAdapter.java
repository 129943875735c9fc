/*
 * Shows a list of Channel items, using the TV or the radio row layout, with a logo drawable looked
 * up by name. A "_fr" suffix is added to the name when lang is "fr". Clicking a TV row opens
 * EBPlayerActivity, but only when Utils.isOnline() is true; clicking a radio row opens
 * RadioDetailActivity. Before either starts, the "isTV" flag is written to the "SNRTLIVE"
 * preferences. While RadioService.getService() returns non-null, the radio row at the
 * "radio_position" stored in mPrefs gets a highlight background.
 */
package ma.snrt.live.adapters;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import ma.snrt.live.R;
import ma.snrt.live.SnrtApplication;
import ma.snrt.live.activities.EBPlayerActivity;
import ma.snrt.live.activities.RadioDetailActivity;
import ma.snrt.live.models.Channel;
import ma.snrt.live.services.RadioService;
import ma.snrt.live.utils.Utils;

public class ChannelAdapter extends BaseAdapter {

    /**
     * Held by reference, so the adapter shows whatever the caller's list holds at draw time,
     * indexed by position.
     */
    private ArrayList<Channel> mChannels;
    private AppCompatActivity activity;
    private SharedPreferences mPrefs;
    /**
     * Only the exact value "fr" changes the drawable name; any other value uses the base name.
     */
    private String lang;

    public ChannelAdapter(ArrayList<Channel> channels, AppCompatActivity activity, SharedPreferences mPrefs, String lang) {
        this.mChannels = channels;
        this.activity = activity;
        this.mPrefs = mPrefs;
        this.lang = lang;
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
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // For example, an img_url of "logo" with lang "fr" resolves the drawable "logo_fr".
        final Channel mChannel=(Channel) getItem(position);
        String drawableImg = mChannel.getImg_url();
// The layout is picked from the item being bound only when a row is first inflated. The holder
// caches the ImageView so findViewById runs once per inflated row.
if (convertView == null) {
     if (mChannel.isTv())
            convertView = View.inflate(viewGroup.getContext(), R.layout.channel_list_item, null);
        else convertView = View.inflate(viewGroup.getContext(), R.layout.radio_list_item, null);
    holder = new ViewHolder();
    holder.mImageView = (ImageView) convertView.findViewById(R.id.channel_image);
    convertView.setTag(holder);
}
else {
    holder = (ViewHolder)convertView.getTag();
}
      if(lang.equals("fr"))
    drawableImg = drawableImg + "_fr";
    Log.e("ChannelAdapter","lang: "+lang+" drawable: "+drawableImg);
     // Resolves "package:drawable/name" at runtime; getIdentifier returns 0 when no drawable has
     // that name.
     int resId = activity.getResources().getIdentifier(activity.getPackageName()+":drawable/" + drawableImg, null, null);
    holder.mImageView.setImageResource(resId);
        // The anonymous listener can only capture an effectively final variable, and convertView
        // is reassigned above, so a final copy is needed.
        final View finalConvertView = convertView;
        // The listener is replaced on every bind, so a recycled row always acts on the channel now
        // at its position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=null;
                // When offline, intent stays null, so only the Snackbar appears and no activity is
                // started.
                if (mChannel.isTv()) {
                    if (Utils.isOnline()) {
                        intent = new Intent(SnrtApplication.getAppContext(),
                                EBPlayerActivity.class);
                        intent.putExtra("channel", mChannel);
                        Log.e("","initparams: "+mChannel.toJSONString());
                    } else {
                        Snackbar.make(finalConvertView, activity.getString(R.string.no_connection), Snackbar.LENGTH_LONG).show();
                    }

                }
                else {
                    intent = new Intent(SnrtApplication.getAppContext(), RadioDetailActivity.class);
                    intent.putExtra("radio", mChannel);
                    intent.putExtra("position", position);
                }
                if (intent != null)
                {
                    SharedPreferences mPrefs = activity.getSharedPreferences("SNRTLIVE", 0);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("isTV", mChannel.isTv());
                    // commit writes synchronously, so the flag is stored before the activity is
                    // launched.
                    editor.commit();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }

            }});
        // Backgrounds are set only while a RadioService exists and only on radio rows. Otherwise a
        // row, recycled or not, has none, so no highlight outlives the service or its item.
        if(RadioService.getService() != null && !mChannel.isTv()){
            // The default of -1 never equals a list position, so with nothing stored every radio
            // row gets the plain background.
            int radioPosition = mPrefs.getInt("radio_position", -1);
            if (radioPosition == position) {
                convertView.setBackgroundResource(R.drawable.radio_bg);
            } else
                convertView.setBackgroundResource(R.drawable.channel_bg);
        } else
            convertView.setBackground(null);
        return convertView;
    }

    private static class ViewHolder
    {
        private ImageView mImageView;
    }
}
