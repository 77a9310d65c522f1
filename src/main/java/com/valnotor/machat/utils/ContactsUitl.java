package com.valnotor.machat.utils;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.valnotor.machat.App;
import com.valnotor.machat.model.ContactEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机通讯录（调用前需已取得 READ_CONTACTS 权限）
 */
public class ContactsUitl {

    /** 所有联系人的姓名和号码（号码去掉空格和短横线），按姓名、号码排序 */
    public static List<ContactEntity> getAllContacts() {
        List<ContactEntity> list = new ArrayList<>();
        Cursor cursor = App.getInstance().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC, " + ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                ContactEntity entity = new ContactEntity();
                entity.name = cursor.getString(0);
                String phone = cursor.getString(1);
                entity.phone = phone == null ? null : phone.replaceAll("[\\s-]", "");
                list.add(entity);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
