/*
 * Serializable location entry that a list can mark as checked. Coordinates are boxed Doubles and
 * may be null, for example for an entry that shows no position. Only check can change after
 * construction.
 */
package com.valnotor.machat.model;

import java.io.Serializable;

/**
 * 一个位置：type 0 为“不显示位置”或所在城市，1 为兴趣点
 */
public class LocationInfo implements Serializable {

    /**
     * name and address are filled as given; nothing here checks them.
     */
    private String name;
    private String address;
    private Double latitude;
    private Double longitude;
    private String cityCode;
    private String cityName;
    private int type;
    /**
     * 列表中是否选中
     */
    private boolean check;

    /**
     * check is not a parameter and starts false for every new entry.
     */
    public LocationInfo(String name, String address, Double latitude, Double longitude, String cityCode, String cityName, int type) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.cityCode = cityCode;
        this.cityName = cityName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public int getType() {
        return type;
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * Nothing here clears the other entries, so keeping one choice in a list is the caller's job.
     */
    public void setCheck(boolean check) {
        this.check = check;
    }
}
