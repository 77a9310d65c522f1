/*
 * Lists the user's cards, each drawn with a rounded background, badge and caption chosen by card
 * type, and a number masked to its last three characters. getView reuses rows through a ViewHolder
 * kept in the view tag, and a tap on a row opens MyWalletMeXinfuCardDetailActivity with that
 * card's number and type. The card list is held by reference and read again on every bind.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;
import com.valnotor.machat.ui.activity.MyWalletMeXinfuCardDetailActivity;

import java.util.List;

public class XinFuCardAdapter extends android.widget.BaseAdapter {
	/**
	 * Held as given; getCount and getView read it directly, so a null list fails at the first
	 * getCount.
	 */
	private List<XinfuCardData> xinfuData;
	private Context mContext;
	private LayoutInflater mlayoutInflater;

	// 构造函数，传入集合数据
	public XinFuCardAdapter(Context context, List<XinfuCardData> xinFuDataList) {
		this.mContext = context;
		this.xinfuData = xinFuDataList;
		this.mlayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// 有多少个item呢，当然是数据有多长就多少了
		return xinfuData.size();
	}

	@Override
	public Object getItem(int position) {
		// 指定位置的对象，这里直接返回数据了，
		return xinfuData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row shares the id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// 判空，对转载的视图进行优化，保证存在的笔迹item视图只有能显示在屏幕的数量个即可
		if (convertView == null) {
			// Inflated with no parent, so the layout_ attributes on the row's root in the XML are
			// not applied.
			convertView = mlayoutInflater.inflate(R.layout.item_xinfu_card, null);
			holder = new ViewHolder();
			// 如果每次都这样实例话的话，我们每次都进行耗时的几次方法调用，显然不可取
			// 所以利用tag属性保存holder对象
			holder.xinfu_card_no = (TextView) convertView.findViewById(R.id.xinfu_card_no);
			holder.xinfu_card_click = (LinearLayout) convertView.findViewById(R.id.xinfu_card_click);
			holder.xinfu_card_bg = (ImageView) convertView.findViewById(R.id.xinfu_card_bg);
			holder.xinfu_hui = (ImageView) convertView.findViewById(R.id.xinfu_hui);
			holder.xinfu_desc = (ImageView) convertView.findViewById(R.id.xinfu_desc);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind so the captured position follows the recycled row; the extras carry
		// the card number under cardNum and the type under cardType.
		holder.xinfu_card_click.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("xinfu","你点了幸福的我_"+position);
				//点击幸福卡，查看详情
				Intent intent =new Intent(mContext, MyWalletMeXinfuCardDetailActivity.class);
				intent.putExtra("cardNum", xinfuData.get(position).getCard_no());//幸福卡卡号
				intent.putExtra("cardType", xinfuData.get(position).getCard_type());//幸福卡类型
				// Starting an activity this way needs an Activity context, since no new-task flag
				// is added.
				mContext.startActivity(intent);
			}
		});

		//card_type幸福卡类型（1黑金幸福卡 2 铂金幸福卡 3黄金幸福卡）
		if (xinfuData.get(position).getCard_type() == 1) {
			// Each type decodes its background resource again on every bind and wraps it with a
			// 20-pixel corner radius; type 1 uses a white badge and text, while types 2 and 3 use
			// black.
			Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.xinfu_heijin);
			holder.xinfu_card_bg.setImageDrawable(rectRoundBitmap(image, 20));
			holder.xinfu_hui.setImageResource(R.drawable.xinfu_white);
			holder.xinfu_desc.setImageResource(R.drawable.xinfu_font_hei);
			holder.xinfu_card_no.setTextColor(Color.parseColor("#FFFFFF"));
		} else if (xinfuData.get(position).getCard_type() == 2) {
			Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.xinfu_bojin);
			holder.xinfu_card_bg.setImageDrawable(rectRoundBitmap(image, 20));
			holder.xinfu_hui.setImageResource(R.drawable.xinfu_black);
			holder.xinfu_desc.setImageResource(R.drawable.xinfu_font_bo);
			holder.xinfu_card_no.setTextColor(Color.parseColor("#000000"));
		}else if (xinfuData.get(position).getCard_type() == 3) {
			Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.xinfu_huangjin);
			holder.xinfu_card_bg.setImageDrawable(rectRoundBitmap(image, 20));
			holder.xinfu_hui.setImageResource(R.drawable.xinfu_black);
			holder.xinfu_desc.setImageResource(R.drawable.xinfu_font_huang);
			holder.xinfu_card_no.setTextColor(Color.parseColor("#000000"));
		}

		// The font is created from the assets again on every bind.
		Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/xinfu_card.ttf");
		holder.xinfu_card_no.setTypeface(typeface);
		String card_no = xinfuData.get(position).getCard_no();
		// Keeps the last three characters, so 6228480012 shows as *** *** 012; a number shorter
		// than three characters makes substring throw.
		String hide_card_no = "*** *** " + card_no.substring(card_no.length() - 3, card_no.length());
		holder.xinfu_card_no.setText(hide_card_no);
		return convertView;
	}

	/**
	 * The radius is in pixels, and anti-aliasing smooths the rounded edge.
	 */
	private RoundedBitmapDrawable rectRoundBitmap(Bitmap bitmap, int cornerRadius) {
		RoundedBitmapDrawable roundImg = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
		roundImg.setAntiAlias(true);
		roundImg.setCornerRadius(cornerRadius);
		return roundImg;
	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	static class ViewHolder {
		public TextView xinfu_card_no;
		public LinearLayout xinfu_card_click;
		public ImageView xinfu_card_bg,xinfu_hui,xinfu_desc;
	}
}
