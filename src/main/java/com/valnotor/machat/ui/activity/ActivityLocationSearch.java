/*
 * Searches places by keyword within the city code passed in by ActivityLocation. Every text change
 * starts an asynchronous AMap POI query, and each response replaces the whole list. Tapping a row
 * returns it under "LOCATION" and closes the screen. The back button closes it without a result,
 * so the caller gets null data.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valnotor.machat.R;
import com.valnotor.machat.model.LocationInfo;
import com.valnotor.machat.server.utils.NLog;
import com.valnotor.machat.ui.adapter.LocationRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ======================================================
 * 描    述：定位搜索
 * ======================================================
 */
public class ActivityLocationSearch extends BaseActivity
        implements LocationRecyclerAdapter.OnLocationItemClick, PoiSearch.OnPoiSearchListener {

    private String TAG = "ActivityLocationSearch";
    private RecyclerView mRV;
    private List<LocationInfo> mDataList;
    private LocationRecyclerAdapter mAdapter;
    private EditText mEditText;
    private Button mBackBtn;
    private ImageView mClearIV;
    /**
     * Comes from the "CITY_CODE" extra and can be null if the caller had no fix yet. It is used as
     * the query's city.
     */
    private String cityCode; //城市编码

    private static int REQUEST_LOCATION = 17;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_search);
        // The shared header is hidden; this layout has its own edit box and back button.
        setHeadVisibility(View.GONE);
        mDataList = new ArrayList<>();
        cityCode = getIntent().getStringExtra("CITY_CODE");
        initView();
        initListerner();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mRV = (RecyclerView) findViewById(R.id.location_recycler);
        mEditText = (EditText) findViewById(R.id.search_edit_text);
        mBackBtn = (Button) findViewById(R.id.btn_back);
        mAdapter = new LocationRecyclerAdapter(this, mDataList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRV.setLayoutManager(layoutManager);
        mRV.setAdapter(mAdapter);
        //设置item的点击事件
        mAdapter.setLocationItemClick(this);

    }

    /**
     * 监听事件
     */
    private void initListerner() {
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A query is sent on every change. Responses are applied in the order they arrive,
                // each one replacing the list.
                String keyWord = String.valueOf(s);
                // Clearing the text empties the list right away and sends no query.
                if ("".equals(keyWord)) {
                    mDataList.clear();
                    mAdapter.notifyDataSetChanged();
                } else {
                    doSearchQuery(keyWord);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is only logged here; searching is driven by onTextChanged.
                NLog.d(TAG, s.toString());
            }
        });
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult leaves the caller with null data, which it treats as
                // no choice.
                finish();
            }
        });
    }

    /**
     * POI搜索
     */
    protected void doSearchQuery(String key) {
        //第一个参数是查询关键字
        //第二个参数是查询的类别，例如"汽车服务|汽车销售|"这种格式,为空则搜索所有poi点
        //第三个参数表示poi搜索区域，空字符串代表全国
        PoiSearch.Query query = new PoiSearch.Query(key, "", cityCode);
        // Only the first page is requested, so at most 50 rows are shown.
        query.setPageSize(50);// 设置每页最多返回多少条poiitem
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    /**
     * POI搜索回调
     *
     * @param poiResult   poi信息
     * @param resultCode  结果代码
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {
        ArrayList<PoiItem> poiItems = poiResult.getPois();
        // The list is cleared before refilling, so old results never mix with new ones.
        mDataList.clear();
        for (PoiItem item :
                poiItems) {
            String title = item.getTitle(); //名称
            String address = item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet();
            LocationInfo info = new LocationInfo(title, address, item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude(), item.getCityCode(), item.getCityName(), 1);
            mDataList.add(info);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * POI单项搜索回调
     *
     * @param poiItem    PoiItem 信息
     * @param resultCode 结果代码
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int resultCode) {

    }


    /**
     * 地点点击事件
     *
     * @param parent
     * @param view
     * @param postion
     */
    @Override
    public void OnLocationClick(RecyclerView parent, View view, int postion, LocationInfo info) {
        Intent intent = new Intent();
        intent.putExtra("LOCATION", info);
        // Result code 18 matches the caller's request code. The caller reads only the "LOCATION"
        // extra from data.
        setResult(ActivityLocation.REQUEST_SEARCH_LOCATION, intent);
        finish();
    }

}
