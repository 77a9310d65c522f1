/*
 * Lets the user pick a place to attach. The list starts with a "don't show location" row. Once GPS
 * is on, the AMap client gets a location fix, and the city row plus nearby POIs are added to the
 * same list. A location passed in by the caller is ticked if it matches, or inserted if not.
 * Choosing a row here, or a result from ActivityLocationSearch, sends that LocationInfo back under
 * "LOCATION" and closes the screen. mDataList and mAdapter are shared by initView and both AMap
 * callbacks.
 */
package com.valnotor.machat.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.valnotor.machat.R;
import com.valnotor.machat.model.LocationInfo;
import com.valnotor.machat.server.utils.NToast;
import com.valnotor.machat.server.widget.DialogWithYesOrNoUtils;
import com.valnotor.machat.ui.adapter.LocationRecyclerAdapter;
import com.valnotor.machat.utils.GpsUitl;

import java.util.ArrayList;
import java.util.List;

/**
 * ======================================================
 * 描    述：定位
 * ======================================================
 */
public class ActivityLocation extends BaseActivity
        implements LocationRecyclerAdapter.OnLocationItemClick, AMapLocationListener, PoiSearch.OnPoiSearchListener {

    private String TAG = "ActivityLocation";
    private RecyclerView mRV;
    private List<LocationInfo> mDataList;
    private LocationRecyclerAdapter mAdapter;
    /**
     * The caller's previously chosen place, or null. When null, the placeholder row starts checked
     * and no matching is done after the POI search.
     */
    private LocationInfo mCurrentLocation; //当前位置

    private AMapLocationClient mlocationClient;
    /**
     * Set only after a successful fix, so it is null until then. It is passed unchanged to the
     * search screen.
     */
    private String cityCode; //城市编码

    /**
     * Request code for the system location settings screen; onActivityResult checks GPS again when
     * it returns.
     */
    private static int REQUEST_LOCATION = 17;
    /**
     * Public because ActivityLocationSearch also uses it as its result code. This screen checks
     * only the request code and whether data is present.
     */
    public static int REQUEST_SEARCH_LOCATION = 18;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        setTitle(R.string.location_address);
        // Null when the caller sends no "CURRENT_LOCATION" extra.
        mCurrentLocation = (LocationInfo) getIntent().getSerializableExtra("CURRENT_LOCATION");
        // initView must also run in onCreate, because it creates mDataList and mAdapter, which
        // onLocationChanged and onPoiSearched write to.
        requestPermission();
        initView();
        initViewRight();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mDataList = new ArrayList<>();
        // Row 0 has zero coordinates and type 0. Picking it returns this entry as the chosen
        // location.
        LocationInfo locationInfo = new LocationInfo("不显示位置", "", 0.0, 0.0, "0", "", 0);
        if (mCurrentLocation == null) {
            locationInfo.setCheck(true);
        }
        mDataList.add(locationInfo);
        mRV = (RecyclerView) findViewById(R.id.location_recycler);
        mAdapter = new LocationRecyclerAdapter(this, mDataList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRV.setLayoutManager(layoutManager);
        mRV.setAdapter(mAdapter);
        //设置item的点击事件
        mAdapter.setLocationItemClick(this);

    }

    /**
     * 输入寻找位置
     */
    private void initViewRight() {
        // onLocationChanged makes this header text visible after the first successful fix.
        mHeadRightText.setText("搜索");
        mHeadRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ActivityLocationSearch.class);
                // If tapped before a fix, cityCode is null and the search screen queries with no
                // city.
                intent.putExtra("CITY_CODE", cityCode);
                startActivityForResult(intent, REQUEST_SEARCH_LOCATION);
            }
        });
    }

    /**
     * 检查GPS是否开启，未开启则提示用户去设置
     */
    private void requestPermission() {
        // Locating starts only when GPS is already on. Otherwise confirming the dialog opens the
        // system settings, and onActivityResult resumes from there.
        if (GpsUitl.isOPen(mContext)) {
            //进行定位
            initLocate();
        } else {
            DialogWithYesOrNoUtils.getInstance().showDialog(mContext, "定位需要开启GPS", new DialogWithYesOrNoUtils.DialogCallBack() {
                @Override
                public void executeEvent() {

                    // 转到手机设置界面，用户设置GPS
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(locationIntent, REQUEST_LOCATION);
                }

                // This dialog uses only the confirm callback, so this one and updatePassword do
                // nothing.
                @Override
                public void executeEditEvent(String editText) {

                }

                @Override
                public void updatePassword(String oldPassword, String newPassword) {

                }
            });

        }
    }

    /**
     * 开始定位
     */
    private void initLocate() {
        //初始化定位
        mlocationClient = new AMapLocationClient(this);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(this);
        //设置定位模式Hight_Accuracy (高精度):自动定位，会自动 GPS、网络两种定位。Low_Power (低功耗):自动低功耗，省电的网络定位。Device_Sensors (仅设备):仅使用 GPS 进行定位。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒,此处设置为2000ms
        mLocationOption.setInterval(2000);
        //返回最近的定位结果
        mLocationOption.setOnceLocationLatest(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }

    /**
     * 定位监听
     *
     * @param amapLocation
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Null results are ignored.
        if (amapLocation != null) {
            // AMap reports success with error code 0. On any other code the client is not stopped,
            // so it keeps polling every 2000 ms and a later callback can still succeed.
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                int locationType = amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                double latitude = amapLocation.getLatitude();//获取纬度
                double longitude = amapLocation.getLongitude();//获取经度
                // The city row has an empty address and type 0. After the first fix it lands at
                // index 1, behind the placeholder.
                LocationInfo locationInfo = new LocationInfo(amapLocation.getCity(), "", latitude, longitude, amapLocation.getCityCode(), amapLocation.getCity(), 0);
                mDataList.add(locationInfo);
                mAdapter.notifyDataSetChanged();
                //城市编码
                cityCode = amapLocation.getCityCode();
                // The search button needs cityCode, which is known from this point on.
                mHeadRightText.setVisibility(View.VISIBLE); //标题的右边文字全部显示
                // Empty keyword, type and city, with a circular bound of 10000 m around the fix,
                // mean any POI within 10 km. Only the first page of up to 50 POIs is requested.
                PoiSearch.Query query = new PoiSearch.Query("", "", "");
                query.setPageSize(50);
                //根据经纬度
                PoiSearch poiSearch = new PoiSearch(this, query);
                poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 10000));
                poiSearch.setOnPoiSearchListener(this);
                // Results arrive later in onPoiSearched. The client is stopped right after, so one
                // successful fix triggers one search.
                poiSearch.searchPOIAsyn();
                //关闭定位服务
                mlocationClient.stopLocation();

            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                NToast.shortToast(mContext, "error" + amapLocation.getErrorCode());
                // Error code and text are logged to aid diagnosis, alongside the short toast.
                Log.e(TAG, "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }

    }

    /**
     * POI搜索回调
     *
     * @param poiResult   poi信息
     * @param resultCode  结果代码
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {
        // Each POI becomes a type 1 row. Its address joins province, city, district and snippet
        // with no separators.
        ArrayList<PoiItem> poiItems = poiResult.getPois();
        for (PoiItem item :
                poiItems) {
            String title = item.getTitle(); //名称
            String address = item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet();
            LocationInfo info = new LocationInfo(title, address, item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude(), item.getCityCode(), item.getCityName(), 1);
            mDataList.add(info);

        }
        // Matching uses Double.equals on both coordinates, so only exactly equal values count.
        // Every row that does not match is unchecked, including the placeholder.
        if (mCurrentLocation != null) {
            boolean noneMatched = true;
            for (LocationInfo locationInfo :
                    mDataList) {
                if (locationInfo.getLatitude().equals(mCurrentLocation.getLatitude()) &&
                        locationInfo.getLongitude().equals(mCurrentLocation.getLongitude())) {
                    locationInfo.setCheck(true);
                    noneMatched = false;
                } else {
                    locationInfo.setCheck(false);
                }
            }
            // Index 2 puts the caller's place right after the placeholder and city rows, which
            // both exist by the time a POI search runs.
            if (noneMatched) {
                mCurrentLocation.setCheck(true);
                mDataList.add(2, mCurrentLocation);
            }

        }

        // A single refresh covers both the added POIs and the check changes.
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
    public void OnLocationClick(RecyclerView parent, View view, int postion, LocationInfo locationInfo) {
        // Any row can be returned, including the placeholder with zero coordinates.
        setResult(locationInfo);
    }

    /**
     * 回调
     *
     * @param requestCode 请求CODE
     * @param resultCode  结果代码
     * @param data        从子界面返回的data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen's resultCode is ignored. Only the current GPS state decides whether
        // locating starts.
        if (requestCode == REQUEST_LOCATION) //打开GPS定位
        {
            if (GpsUitl.isOPen(mContext)) {
                initLocate();
            } else {
                NToast.shortToast(mContext, "GPS开启失败");
            }
        } else if (requestCode == REQUEST_SEARCH_LOCATION) { //返回搜索地址信息
            // Data is null when the search screen was left with its back button, so this screen
            // stays open.
            if (data != null) {
                LocationInfo info = (LocationInfo) data.getSerializableExtra("LOCATION");
                setResult(info);
            }
        }
    }

    /**
     * 设置返回结果
     *
     * @param info
     */
    private void setResult(LocationInfo info) {
        Intent intent = new Intent();
        intent.putExtra("LOCATION", info);
        // Callers receive result code 49, with the LocationInfo under "LOCATION".
        setResult(49, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client keeps polling until a fix comes; it goes with the screen.
        if (mlocationClient != null) {
            // Null when GPS was never on, since only initLocate creates the client.
            mlocationClient.onDestroy();
        }
    }

}
