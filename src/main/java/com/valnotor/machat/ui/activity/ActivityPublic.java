/*
 * Lets the user choose who can see a post: everyone (value 1) or the friends circle only (value
 * 0). The starting choice comes from the "isPublic" extra. Tapping a row makes it the only
 * selected one. The header's confirm button returns the selected value under "isPublic" with
 * result code 272.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnotor.machat.R;
import com.valnotor.machat.model.PublicData;
import com.valnotor.machat.ui.adapter.ActivityPublicListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ======================================================
 * 描    述：朋友圈权限设置
 * ======================================================
 */
@SuppressWarnings("deprecation")
public class ActivityPublic extends BaseActivity {

    private List<PublicData> data;
    private ActivityPublicListViewAdapter adapter;
    private ListView mListView;
    /**
     * Compared against PublicData values, so only 1 or 0 preselects a row.
     */
    private int isPublic; //1 公开  0 仅朋友圈可见

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public);
        setTitle(R.string.who);
        // Defaults to 0, the friends-circle row, when the extra is missing.
        isPublic = getIntent().getIntExtra("isPublic", 0);
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText(R.string.ac_select_friend_sure);
        mHeadRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("isPublic",getSelected());
                // The caller gets result code 272 with the chosen value.
                setResult(272, intent);
                finish();
            }
        });
        initData();
    }

    /**
     * 初始化显示数据
     */
    private void initData() {
        data = new ArrayList<>();
        // The list order fixes click positions: position 0 is value 1 and position 1 is value 0.
        data.add(new PublicData(false, "公开", "所有人可见",1));
        data.add(new PublicData(false, "朋友圈", "仅朋友圈可见",0));
        initSelected();
        adapter = new ActivityPublicListViewAdapter(this, data);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                resetData(position);
            }
        });
    }

    /**
     * 初始化状态
     */
    private void initSelected() {
        for (PublicData d:
             data) {
            // Any other value of isPublic leaves both rows unselected.
            if (d.getValue()==isPublic)
                d.setSelected(true);
        }
    }

    /**
     * 重置数据
     *
     * @param position
     */
    private void resetData(int position) {
        //修改选中状态
        for (int i = 0; i < data.size(); i++) {
            PublicData d = data.get(i);
            // After a tap exactly one row is selected, so getSelected returns its value.
            if (i == position) {
                d.setSelected(true);
            } else {
                d.setSelected(false);
            }
        }
        //刷新适配器
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取选中的值
     *
     * @return
     */
    private int getSelected() {
        for (PublicData d :
                data) {
            if (d.isSelected()) {
                return d.getValue();
            }
        }
        // Reached only when no row is selected, for example when the starting value matched
        // neither row and nothing was tapped. It falls back to the friends-circle value.
        return 0;
    }
}
