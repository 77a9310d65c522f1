/*
 * Lists red packet records in a ListView, with one row per RedBaoData showing a nickname, the
 * amount, the receive time and a status marker. Rows whose best flag is 1 use one nickname view
 * and show the status marker; other rows use the alternate nickname view and hide the marker. The
 * amount arrives as a string in hundredths and is shown with two decimals, and the time arrives in
 * seconds and is formatted as a date. The two static helpers do that arithmetic and formatting.
 */
package com.valnotor.machat.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.RedBaoData;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyWalletRedBaoAdapter extends android.widget.BaseAdapter {
    private List<RedBaoData> redBaoData;
    private Context mContext;
    private LayoutInflater mlayoutInflater;

    public MyWalletRedBaoAdapter(Context context, List<RedBaoData> redBaoData) {
        mContext = context;
        this.redBaoData = redBaoData;
        mlayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return redBaoData.size();
    }

    @Override
    public Object getItem(int position) {
        return redBaoData.get(position);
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
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Exactly one of the two nickname views is visible in each row, so both visibilities are
        // set each time to suit recycled rows.
        if(redBaoData.get(position).get_is_best() == 1){
            holder.tv_rp_type.setVisibility(View.VISIBLE);
            holder.tv_rp_type.setText(redBaoData.get(position).get_Nickname());
            holder.tv_rp_type_com.setVisibility(View.GONE);
        } else {
            holder.tv_rp_type.setVisibility(View.GONE);
            holder.tv_rp_type_com.setVisibility(View.VISIBLE);
            holder.tv_rp_type_com.setText(redBaoData.get(position).get_Nickname());
        }

        // Example: a money string of 1234 gives 12.34, 150 gives 1.5 and then 1.50 after
        // formatting, and 5 gives 0.05. A string that is not a number makes parseDouble throw.
        double show_money = div_double(Double.parseDouble(redBaoData.get(position).get_money()), 100.00, 2);

        DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        String real_money = decimalFormat.format(show_money);//format 返回的是字符串

        holder.tv_mount.setText(real_money);
        // The stored time is multiplied by 1000L to get milliseconds as a long, so a large seconds
        // value does not overflow int arithmetic.
        holder.tv_rp_time.setText(getDateToString(redBaoData.get(position).get_rec_time()*1000L, "yyyy-MM-dd HH:mm:ss"));

        if(redBaoData.get(position).get_is_best() == 1) {
            holder.tv_status.setVisibility(View.VISIBLE);
        } else {
            holder.tv_status.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1 被除数
     * @param v2 除数
     * @param scale 表示表示需要精确到小数点以后几位。
     *
     */
    public static double div_double(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Going through Double.toString keeps the short decimal form, so 0.1 stays 0.1 rather than
        // becoming the long binary expansion that new BigDecimal(double) would give. A zero
        // divisor makes divide throw ArithmeticException.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static String getDateToString(long milSecond, String pattern) {
        Date date = new Date(milSecond);
        // The formatter uses the device's default locale and time zone, and a new one is created
        // on each call.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }

    static class ViewHolder {
        public TextView tv_rp_type_com;
        public TextView tv_rp_type;
        public TextView tv_mount;
        public TextView tv_rp_time;
        public TextView tv_status;
    }

}
