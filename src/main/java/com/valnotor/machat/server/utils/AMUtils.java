/*
 * Static helpers: a mainland mobile number check, 3-4-4 spacing for display, and hiding the soft
 * keyboard.
 */
package com.valnotor.machat.server.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AMUtils {

    /**
     * 中国大陆手机号：1 开头的 11 位数字
     */
    public static boolean isMobile(String mobile) {
        // Null gives false. matches tests the whole string, so 13812345678 passes but 12812345678
        // or a spaced number fails.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /**
     * 按 3-4-4 的格式加空格
     */
    public static String formatMobile2(String mobile) {
        StringBuilder sb = new StringBuilder(mobile.replace(" ", ""));
        // Inserting at 7 first keeps that position from being shifted by the earlier space:
        // 13812345678 → 1381234 5678 → 138 1234 5678.
        if (sb.length() > 7) {
            sb.insert(7, ' ');
        }
        if (sb.length() > 3) {
            sb.insert(3, ' ');
        }
        return sb.toString();
    }

    /**
     * 隐藏输入框的软键盘
     */
    public static void onInactive(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
