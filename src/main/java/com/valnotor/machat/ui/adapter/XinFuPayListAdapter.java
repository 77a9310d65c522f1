/*
 * Binds a list of payment choices to list-view rows, one row per XinfuCardData entry. getView
 * reuses recycled rows through a ViewHolder kept in the view's tag, then sets the icon and text
 * from card_type and card_no and shows a check mark when is_check is 1. A tap on a row sends its
 * position to the IJieKou listener given through setMethod; with no listener set, taps do nothing.
 * The list is held by reference and is not copied.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;

import java.util.List;

public class XinFuPayListAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mlayoutInflater;
    private List<XinfuCardData> xinfuData;

    /**
     * The list is stored as given and read on every getCount and getView call; the inflater is
     * built once from the context.
     */
    public XinFuPayListAdapter(Context mContext,List<XinfuCardData> xinfuDataList)
    {
        this.mContext = mContext;
        xinfuData = xinfuDataList;
        mlayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount()
    {
        return xinfuData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return xinfuData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (convertView == null)
        {
            convertView = mlayoutInflater.inflate(R.layout.item_xinfu_card_paylist, null);
            viewHolder = new ViewHolder();
            viewHolder.payDesc = (TextView) convertView
                    .findViewById(R.id.pay_desc);
            viewHolder.payImg = (ImageView) convertView.findViewById(R.id.pay_img);
            viewHolder.payImgCheck = (ImageView) convertView
                    .findViewById(R.id.pay_img_check);
            viewHolder.chosePayList = (LinearLayout) convertView.findViewById(R.id.chose_pay_list);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The listener is set again on every bind, reused rows included, so a recycled row reports
        // the position it shows now rather than the one it was inflated for.
        viewHolder.chosePayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iJieKou != null) {
                    iJieKou.get_position(position);
                }
            }
        });
        // A card_type of -1 marks the balance entry, whose card_no holds the amount left rather
        // than a card number.
        if (xinfuData.get(position).getCard_type()==-1){
            viewHolder.payImg.setImageResource(R.drawable.jrmf_w_ic_change);
            viewHolder.payDesc.setText("幸福钱包零钱("+"剩余￥"+xinfuData.get(position).getCard_no()+")");
        }else{
            viewHolder.payImg.setImageResource(R.drawable.jrmf_w_bank_setting);
            String last_card_no=xinfuData.get(position).getCard_no();
            // Keeps the last four characters: a card_no of 6222000011112222 (length 16) gives
            // substring(12, 16), which is 2222.
            last_card_no=last_card_no.substring(last_card_no.length()-4,last_card_no.length());
            viewHolder.payDesc.setText("幸福卡("+last_card_no+")");
        }
        // Any is_check other than 1 hides the mark, so a recycled row never keeps the previous
        // row's check.
        if (xinfuData.get(position).getIs_check()==1){
            viewHolder.payImgCheck.setVisibility(View.VISIBLE);
        }else{
            viewHolder.payImgCheck.setVisibility(View.GONE);
        }

        return convertView;
    }


    public void setMethod(IJieKou iJieKou) {
        this.iJieKou = iJieKou;
    }

    //定义接口
    IJieKou iJieKou;
    public interface IJieKou {
        public void get_position(int position);
    }

    static class ViewHolder
    {
        public TextView payDesc;
        public ImageView payImg;
        public ImageView payImgCheck;
        public LinearLayout  chosePayList;
    }


}
