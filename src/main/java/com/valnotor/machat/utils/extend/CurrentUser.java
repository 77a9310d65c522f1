/*
 * Static helpers that read the signed-in user's id from the IM client and look up a user's cached
 * name and portrait through the user info manager. Name lookups fall back to a "user<id>" label
 * and portrait lookups fall back to an empty string, so the name and portrait helpers never return
 * null.
 */
package com.valnotor.machat.utils.extend;

import com.velnetor.tools.utils.StringUtil;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class CurrentUser {

	/**
	 * 获取当前用户id
	 * 
	 * @return String
	 */

	public static String getUserId() {
		return RongIMClient.getInstance().getCurrentUserId();
	}

	/**
	 * 获取当前用户名
	 */
	public static String getName() {
		// Each call reads the current user id again. When no info is cached or the name is empty,
		// the label is built from the id, so id "42" gives "user<42>".
		UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(getUserId());
		if (userInfo != null) {
			if (userInfo.getName() != null && !StringUtil.isEmpty(userInfo.getName())) {
				return userInfo.getName();
			} else {
				return String.format("user<%1$s>", getUserId());
			}
		}
		return String.format("user<%1$s>", getUserId());
	}

	/**
	 * 获取用户头像
	 */
	public static String getUserIcon() {
		UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(getUserId());
		if (userInfo != null) {
			if (userInfo.getPortraitUri() != null) {
				return userInfo.getPortraitUri().toString();
			} else {
				return "";
			}
		}
		return "";
	}

	public static String getNameById(String contactId) {

		// An empty id returns an empty string before any lookup, whereas getName always produces a
		// "user<…>" label.
		if (StringUtil.isEmpty(contactId)) {
			return "";
		}

		// If no manager instance is available, the id-based label is returned and no lookup is
		// attempted.
		if (RongUserInfoManager.getInstance() == null) {
			return String.format("user<%1$s>", contactId);
		}

		UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(contactId);
		if (userInfo != null) {
			if (userInfo.getName() != null && !StringUtil.isEmpty(userInfo.getName())) {
				return userInfo.getName();
			} else {
				return String.format("user<%1$s>", contactId);
			}
		}

		return String.format("user<%1$s>", contactId);
	}

	public static String getUserIconById(String contactId) {
		if (StringUtil.isEmpty(contactId)) {
			return "";
		}

		if (RongUserInfoManager.getInstance() == null) {
			return "";
		}

		UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(contactId);
		if (userInfo != null) {
			if (userInfo.getPortraitUri() != null) {
				return userInfo.getPortraitUri().toString();
			} else {
				return "";
			}
		}
		return "";
	}
}
