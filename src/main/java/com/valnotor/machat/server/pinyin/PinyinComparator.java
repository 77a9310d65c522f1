/*
 * Orders Friend objects by their index letter so that the "#" group, including friends with no
 * letter, sorts after A to Z.
 */
package com.valnotor.machat.server.pinyin;

import android.text.TextUtils;

import com.valnotor.machat.db.Friend;

import java.util.Comparator;

/**
 * 按排序字母（Friend.getLetters）排列好友，"#"（及没有字母的）排在最后
 */
public class PinyinComparator implements Comparator<Friend> {
    private static final PinyinComparator INSTANCE = new PinyinComparator();

    public static PinyinComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Friend o1, Friend o2) {
        String l1 = letters(o1);
        String l2 = letters(o2);
        boolean last1 = "#".equals(l1);
        boolean last2 = "#".equals(l2);
        if (last1 || last2) {
            // Two "#" entries compare equal, and a single "#" sorts after the other friend;
            // otherwise plain String order applies, e.g. "B" after "A".
            return last1 == last2 ? 0 : (last1 ? 1 : -1);
        }
        return l1.compareTo(l2);
    }

    private static String letters(Friend friend) {
        String letters = friend.getLetters();
        return TextUtils.isEmpty(letters) ? "#" : letters;
    }
}
