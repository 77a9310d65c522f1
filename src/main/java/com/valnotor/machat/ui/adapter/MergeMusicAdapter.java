/*
 * Lists music tracks for MergeMusicActivity. Each row shows cover art loaded with Glide, the song
 * name, the singer, a play indicator and a use button. Taps on the cover and on the button are
 * forwarded with the row position to the activity's ListerInterface as play and used. The isPlay
 * flag of each MusicData decides the row's highlighted state, so a row changes its look only when
 * its flag changes and the row is redrawn.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valnotor.machat.R;
import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.server.widget.SelectableRoundedImageView;
import com.valnotor.machat.ui.activity.MergeMusicActivity;

import java.util.List;

public class MergeMusicAdapter extends android.widget.BaseAdapter {

    private List<MusicData> mData;
    private Context mContext;
    private LayoutInflater mlayoutInflater;
    private MergeMusicActivity.ListerInterface listerInterface;

    public MergeMusicAdapter(Context context, List<MusicData> musicDataList) {
        mContext = context;
        mData = musicDataList;
        mlayoutInflater = LayoutInflater.from(context);
    }

    /**
     * The listener may be left unset; both click handlers check for null and then do nothing.
     */
    public void setListerInterface(MergeMusicActivity.ListerInterface listerInterface) {
        this.listerInterface = listerInterface;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            //实例化布局对象
            convertView = mlayoutInflater.inflate(R.layout.listview_merge_music_item, null);
            holder = new ViewHolder();
            holder.mSongImage = (SelectableRoundedImageView) convertView.findViewById(R.id.song_image);
            holder.mPlayImage = (ImageView) convertView.findViewById(R.id.song_play_image);
            holder.mSongNameTV = (TextView) convertView.findViewById(R.id.song_name_tv);
            holder.mSingerTV = (TextView) convertView.findViewById(R.id.singer_tv);
            holder.mUsed = (Button) convertView.findViewById(R.id.use_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // New listeners are attached on every call so that a recycled row reports its current
        // position rather than the one it was first built for.
        holder.mSongImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listerInterface != null){
                    listerInterface.play(position);
                }
            }
        });

        holder.mUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listerInterface != null){
                    listerInterface.used(position);
                }
            }
        });

        // Glide cancels any earlier request on the same target view, so a recycled row does not
        // end up showing a previous song's cover.
        Glide.with(mContext)
                .load(mData.get(position).getImage_url())
                .into(holder.mSongImage);

        holder.mSongNameTV.setText(mData.get(position).getSong_name());
        holder.mSingerTV.setText(mData.get(position).getSinger());

        // Both branches set all three properties because recycled rows carry their previous state.
        // A playing row gets the selected play image, a visible use button and one fixed title
        // color; any other row gets the unselected image, a hidden button and the other color.
        if(mData.get(position).isPlay()){
            holder.mPlayImage.setSelected(true);
            holder.mUsed.setVisibility(View.VISIBLE);
            holder.mSongNameTV.setTextColor(Color.parseColor("#165dab"));
        }else{
            holder.mPlayImage.setSelected(false);
            holder.mUsed.setVisibility(View.GONE);
            holder.mSongNameTV.setTextColor(Color.parseColor("#1c0808"));
        }
        return convertView;
    }


    static class ViewHolder {
        public SelectableRoundedImageView mSongImage;
        public ImageView mPlayImage;
        public TextView mSongNameTV;
        public TextView mSingerTV;
        public Button mUsed;
    }

}
