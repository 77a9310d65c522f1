package com.valnotor.machat.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valnotor.machat.R;

/**
 * 显示扫描到的非链接文本（QrcodeUtils 的默认出口）
 */
public class ContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        TextView contentText = (TextView) findViewById(R.id.content_text);
        contentText.setText(getIntent().getStringExtra("qr_text"));
    }
}
