/*
 * Holds the song list for joint recording. data.songs has no setter and is read only through
 * getSongs, which returns null if the list was never filled.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.MusicData;
import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 合拍音乐列表
 */
public class MergeMusicResponse extends BaseBean {

    public MergeMusicData data;

    public static class MergeMusicData {
        private List<MusicData> songs;

        public List<MusicData> getSongs() {
            return songs;
        }
    }
}
