/*
 * Converts Chinese text to a pinyin string for sorting and indexing. On API 24 and above,
 * getSpelling uses the ICU transliterator. Otherwise it encodes each non-ASCII char as GB2312 and
 * looks up its initial in two parallel tables. generateFriendFromUserInfo builds on getSpelling to
 * derive a contact's index letter.
 */
package com.valnotor.machat.server.pinyin;

import android.os.Build;
import android.text.TextUtils;

import com.valnotor.machat.db.Friend;

import java.io.UnsupportedEncodingException;

import io.rong.imlib.model.UserInfo;

/**
 * 汉字转拼音。Android 7.0 起用系统 ICU 的 Han-Latin 转换得到全拼；更早的系统按 GB2312 一级汉字的区位码范围
 * 只得到每个字的拼音首字母（二级汉字和其他字符原样保留）。
 */
public class CharacterParser {
    private static final CharacterParser INSTANCE = new CharacterParser();

    /** GB2312 一级汉字按拼音排列，各首字母第一个字的区位码；最后一个是一级汉字的结尾 */
    private static final int[] SEC_POS_VALUE = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
            3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    /**
     * Holds one letter per range, so it has one entry fewer than SEC_POS_VALUE and index i+1 stays
     * in bounds; i, u and v have no range.
     */
    private static final char[] FIRST_LETTER = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm',
            'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    /**
     * Created on the first ICU call and reused; icuSpelling is synchronized, so only one thread
     * uses it at a time.
     */
    private Object mTransliterator;

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /**
     * 文字的拼音（小写，不含空格）；非汉字原样保留。null 得到 ""。
     */
    public String getSpelling(String chs) {
        if (TextUtils.isEmpty(chs)) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return icuSpelling(chs);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chs.length(); i++) {
            char c = chs.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            sb.append(c < 128 ? c : firstLetter(c));
        }
        return sb.toString();
    }

    private synchronized String icuSpelling(String chs) {
        if (mTransliterator == null) {
            mTransliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        String latin = ((android.icu.text.Transliterator) mTransliterator).transliterate(chs);
        // Han-Latin yields space-separated syllables and Latin-ASCII removes tone marks; the
        // spaces are then dropped and the result is lower-cased.
        return latin.replaceAll("\\s", "").toLowerCase();
    }

    /** 一级汉字的拼音首字母；其他字符原样返回 */
    private char firstLetter(char c) {
        byte[] bytes;
        try {
            bytes = String.valueOf(c).getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            return c;
        }
        if (bytes.length != 2) {
            return c;
        }
        // Row and cell numbers from the two bytes, e.g. bytes 0xB0 0xA1 give (176-160)*100 +
        // (161-160) = 1601, which lies in [1601, 1637) and maps to 'a'.
        int secPos = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < FIRST_LETTER.length; i++) {
            if (secPos >= SEC_POS_VALUE[i] && secPos < SEC_POS_VALUE[i + 1]) {
                return FIRST_LETTER[i];
            }
        }
        return c;
    }

    /**
     * 由用户信息生成 Friend（不是本地好友时用），排序字母取名字拼音的首字母（大写），不是字母时为 "#"。
     */
    public Friend generateFriendFromUserInfo(UserInfo userInfo) {
        Friend friend = new Friend(userInfo.getUserId(), userInfo.getName(), userInfo.getPortraitUri());
        String spelling = getSpelling(userInfo.getName());
        // An empty spelling, a digit or an unconverted char all end up as "#", e.g. a name
        // starting with '3' gives "#" and one starting with 'z' gives "Z".
        char first = spelling.length() > 0 ? Character.toUpperCase(spelling.charAt(0)) : '#';
        friend.setLetters(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
        return friend;
    }
}
