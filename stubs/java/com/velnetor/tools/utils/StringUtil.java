/*
 * Stand-in for the red-packet SDK's string helper.
 */
package com.velnetor.tools.utils;

public class StringUtil {

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
