/*
 * Shows radio channel logos in a RecyclerView, with the same language-dependent drawable lookup
 * and dimming of unselected items as the ListView version. Clicking an item first selects it and
 * then hands the channel and its position to the OnItemClickListener given to the constructor.
 * Selection state lives only in this adapter, and every change triggers a full rebind.
 */
package ma.snrt.live.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import ma.snrt.live.R;
import ma.snrt.live.models.Channel;

public class RadioAdapter2 extends RecyclerView.Adapter<RadioAdapter2.ViewHolder> {

    private ArrayList<Channel> mChannels;
    private Context context;
    private int selectedIndex;
    /**
     * Called on every click without a null check, so a listener must be supplied to the
     * constructor.
     */
    private OnItemClickListener onItemClickListener;

    public static interface OnItemClickListener{
        void onItemClick(Channel channel, int pos);
    }

    public RadioAdapter2(Context context, ArrayList<Channel> channels, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.mChannels = channels;
        selectedIndex = -1;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both the logo lookup and the "lang" preference read from "snrt" run on each bind. A
        // missing "_fr" drawable makes getIdentifier return 0.
        Channel channel = mChannels.get(position);
        int resId = context.getResources().getIdentifier(context.getPackageName()+":drawable/" + channel.getImg_url(), null, null);
        SharedPreferences mPrefs = context.getSharedPreferences("snrt", 0);
        String lang = mPrefs.getString("lang", "ar");
        if(lang.equals("fr")){
            resId = context.getResources().getIdentifier(context.getPackageName()+":drawable/" + channel.getImg_url()+"_fr", null, null);
        }
        holder.mImageView.setImageResource(resId);

        // Alpha is set on both branches because holders are reused: with selectedIndex 1, item 1
        // is drawn at 1.0 and all others at 0.3.
        if(selectedIndex != -1 && position == selectedIndex)
            ViewHelper.setAlpha(holder.itemView, 1.0f);
        else
            ViewHelper.setAlpha(holder.itemView, 0.3f);

        // The lambda captures the position and channel from this bind. This stays current because
        // each selection calls notifyDataSetChanged, which rebinds every item.
        holder.itemView.setOnClickListener(v -> {
            // The selection is updated before the callback, so the listener runs after the adapter
            // state already points at the clicked item.
            setSelectedIndex(position);
            onItemClickListener.onItemClick(channel, position);
        });
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    public void setSelectedIndex(int index){
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view, since RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.radio_list_item, parent, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView mImageView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The ImageView is found once per holder and reused on every later bind.
            mImageView = (ImageView) itemView.findViewById(R.id.channel_image);
        }
    }
}
