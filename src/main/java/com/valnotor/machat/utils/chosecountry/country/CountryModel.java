/*
 * Holds one entry of the region picker list: icon, display name, dialing code as shown, a stripped
 * copy of that code, and a sort key.
 */
package com.valnotor.machat.utils.chosecountry.country;

import android.graphics.drawable.Drawable;

/**
 * 地区选择列表中的一项
 *
 */
public class CountryModel {

	/**
	 * 图标
	 */
	public Drawable contactPhoto;
	/**
	 * 显示的国家名
	 */
	public String countryName;

	/**
	 * 用于显示的区号
	 */
	public String countryNumber;

	/**
	 * 去掉横线和空白后的区号
	 */
	public String simpleCountryNumber;

	/**
	 * 排序字段
	 */
	public String countrySortKey;

	public CountryModel(String countryName, String countryNumber, String countrySortKey) {
		this.countryName = countryName;
		this.countryNumber = countryNumber;
		this.countrySortKey = countrySortKey;
		if (countryNumber != null) {
			// Removes every hyphen and whitespace, so "+1-684" becomes "+1684". A null code leaves
			// this field null.
			this.simpleCountryNumber = countryNumber.replaceAll("\\-|\\s", "");
		}
	}
}
