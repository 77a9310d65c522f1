/*
 * Fills a payment-method list from XinfuCardData rows, showing a wallet-balance row or a card row
 * with its last four digits, plus a check mark where is_check is 1. A tap on a row reports its
 * position through IJieKou. The adapter never changes is_check itself, so the shown choice changes
 * only when the data changes and the list is refreshed.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.XinfuCardData;

import java.util.List;

/**
 * Payment method picker; a row of card type -1 is the wallet balance (its card number holds the
 * balance), and any other row is a card.
 */
public class XinFuJsapiPayListAdapter extends android.widget.BaseAdapter {
	private List<XinfuCardData> xinfuData;
	private Context mContext;
	private LayoutInflater mlayoutInflater;
	// 选择付款方式的回调
	IJieKou iJieKou;
	/**
	 * Without a callback, taps do nothing.
	 */
	public void setMethod(IJieKou iJieKou) {
		this.iJieKou = iJieKou;
	}
	public interface IJieKou {
		void get_position(int position);// 返回选择的付款方式，回调时使用，把数值带过去
	}

	// 构造函数，传入集合数据
	public XinFuJsapiPayListAdapter(Context context,List<XinfuCardData> xinFuDataList) {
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
			convertView = mlayoutInflater.inflate(R.layout.item_xinfu_jsapi_paylist, null);
			holder = new ViewHolder();
			// 如果每次都这样实例话的话，我们每次都进行耗时的几次方法调用，显然不可取
			// 所以利用tag属性保存holder对象
			holder.payDesc = (TextView) convertView.findViewById(R.id.pay_desc);
			holder.payImg = (ImageView) convertView.findViewById(R.id.pay_img);
			holder.payImgCheck = (ImageView) convertView.findViewById(R.id.pay_img_check);
			holder.chosePayList = (LinearLayout) convertView.findViewById(R.id.chose_pay_list);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind so the reported position matches the row's current data.
		holder.chosePayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iJieKou != null) {
					iJieKou.get_position(position);// 这里使用了接口回调方法，需要自定义回调接口
				}
			}
		});

		if (xinfuData.get(position).getCard_type() == -1){
			holder.payImg.setImageResource(R.drawable.jrmf_w_ic_change);
			// card_no is shown as the remaining amount, so 12.50 puts ￥12.50 inside the
			// parentheses.
			holder.payDesc.setText("幸福钱包零钱(剩余￥"+xinfuData.get(position).getCard_no()+")");
		}else{
			holder.payImg.setImageResource(R.drawable.jrmf_w_bank_setting);
			String card_no = xinfuData.get(position).getCard_no();
			// Takes the last four characters, so 6228480012345678 gives 5678; the number needs at
			// least four characters or substring throws.
			String card_last_no = card_no.substring(card_no.length()-4,card_no.length());
			holder.payDesc.setText("幸福卡("+card_last_no+")");
		}

		// Only 1 shows the mark and any other value hides it, so a recycled row cannot keep an old
		// mark.
		if (xinfuData.get(position).getIs_check() == 1){
			holder.payImgCheck.setVisibility(View.VISIBLE);
		}else{
			holder.payImgCheck.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView payDesc;
		public LinearLayout chosePayList;
		public ImageView payImg,payImgCheck;
	}
}
