/*
 * Stand-in for the IM SDK (io.rong.*): the conversation list's rows: portrait, title, summary of
 * the latest message, unread count; pinned rows are shaded. Subclasses may override newView /
 * bindView.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.UIConversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {
    protected final Context mContext;
    private final List<UIConversation> items = new ArrayList<>();

    private static final class ViewHolder {
        ImageView portrait;
        TextView title;
        TextView content;
        TextView unread;
    }

    public ConversationListAdapter(Context context) {
        mContext = context;
    }

    /** Replaces the rows. */
    public void setConversations(List<UIConversation> conversations) {
        items.clear();
        if (conversations != null) {
            items.addAll(conversations);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(parent.getContext(), position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding((int) (12 * dp), (int) (10 * dp), (int) (12 * dp), (int) (10 * dp));

        ViewHolder holder = new ViewHolder();
        holder.portrait = new ImageView(context);
        holder.portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.portrait.setBackgroundColor(0xFFDDDDDD);
        row.addView(holder.portrait, new LinearLayout.LayoutParams((int) (48 * dp), (int) (48 * dp)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding((int) (12 * dp), 0, (int) (8 * dp), 0);
        holder.title = new TextView(context);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.title.setTextColor(Color.BLACK);
        holder.title.setSingleLine(true);
        holder.title.setEllipsize(TextUtils.TruncateAt.END);
        holder.content = new TextView(context);
        holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.content.setTextColor(Color.GRAY);
        holder.content.setSingleLine(true);
        holder.content.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(holder.title);
        texts.addView(holder.content);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        holder.unread = new TextView(context);
        holder.unread.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.unread.setTextColor(Color.WHITE);
        holder.unread.setBackgroundColor(0xFFF43530);
        holder.unread.setPadding((int) (6 * dp), (int) (1 * dp), (int) (6 * dp), (int) (1 * dp));
        row.addView(holder.unread);

        row.setTag(holder);
        return row;
    }

    protected void bindView(View view, int position, UIConversation data) {
        ViewHolder holder = (ViewHolder) view.getTag();
        view.setBackgroundColor(data.isTop() ? 0xFFF2F2F2 : Color.WHITE);
        holder.title.setText(data.getUIConversationTitle());
        holder.content.setText(data.getConversationContent());
        int unread = data.getUnReadMessageCount();
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        if (data.getIconUrl() != null) {
            ImageLoader.getInstance().displayImage(data.getIconUrl().toString(), holder.portrait, null);
        } else {
            ImageLoader.getInstance().displayImage(null, holder.portrait, null);
        }
    }
}
