/*
 * Lists red packet log entries in a ListView, with one row per RedLogData, using the same row
 * layout as the red bao list plus a detail area. Type 1 rows show their type name in one text view
 * and other rows in the alternate one, and status 1 shows the status marker. The amount and time
 * strings are shown exactly as stored. Tapping a row's detail area opens
 * MyWalletRedPackageActivity.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.RedLogData;
import com.valnotor.machat.ui.activity.MyWalletRedPackageActivity;

import java.util.List;

public class MyWalletRedLogAdapter extends android.widget.BaseAdapter {
    private List<RedLogData> redLogData;
    private Context mContext;
    private LayoutInflater mlayoutInflater;

    public MyWalletRedLogAdapter(Context context, List<RedLogData> redLogDataList) {
        mContext = context;
        redLogData = redLogDataList;
        mlayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return redLogData.size();
    }

    @Override
    public Object getItem(int position) {
        return redLogData.get(position);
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
            convertView = mlayoutInflater.inflate(R.layout.item_mywallet_redlog, null);
            holder = new ViewHolder();
            holder.tv_rp_type_com = (TextView) convertView.findViewById(R.id.tv_rp_type_com);
            holder.tv_rp_type = (TextView) convertView.findViewById(R.id.tv_rp_type);
            holder.tv_mount = (TextView) convertView.findViewById(R.id.tv_mount);
            holder.tv_rp_time = (TextView) convertView.findViewById(R.id.tv_rp_time);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.ll_rp_detail = (LinearLayout) convertView.findViewById(R.id.ll_rp_detail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The intent always carries send_type 1 and nothing about the tapped entry, so every row
        // opens the same screen.
        holder.ll_rp_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(mContext,MyWalletRedPackageActivity.class);
                intent.putExtra("send_type",1);
                mContext.startActivity(intent);
            }
        });


        // Both views get their visibility on every call because recycled rows keep the layout of
        // the entry they showed before. Only the visible view receives the text.
        if(redLogData.get(position).getRp_type() == 1){
            holder.tv_rp_type.setVisibility(View.VISIBLE);
            holder.tv_rp_type.setText(redLogData.get(position).getRp_type_name());
            holder.tv_rp_type_com.setVisibility(View.GONE);
        } else {
            holder.tv_rp_type.setVisibility(View.GONE);
            holder.tv_rp_type_com.setVisibility(View.VISIBLE);
            holder.tv_rp_type_com.setText(redLogData.get(position).getRp_type_name());
        }

        // Unlike the red bao list, no division or formatting is applied here; the amount text is
        // used exactly as the entry holds it.
        holder.tv_mount.setText(redLogData.get(position).get_Amount());
        holder.tv_rp_time.setText(redLogData.get(position).getRp_time());

        // Any status other than 1, including 0 or negative values, hides the marker.
        if(redLogData.get(position).get_Status() == 1) {
            holder.tv_status.setVisibility(View.VISIBLE);
        } else {
            holder.tv_status.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        public LinearLayout ll_rp_detail;
        public TextView tv_rp_type_com;
        public TextView tv_rp_type;
        public TextView tv_mount;
        public TextView tv_rp_time;
        public TextView tv_status;
    }

}
