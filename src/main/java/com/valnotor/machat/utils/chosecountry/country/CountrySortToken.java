/*
 * Three public string fields, each initialised to the empty string.
 */
package com.valnotor.machat.utils.chosecountry.country;

/**
 * 国家排序时用到的类
 *
 */
public class CountrySortToken {
	public String simpleSpell = "";
	public String wholeSpell = "";
	public String chName = "";
}
