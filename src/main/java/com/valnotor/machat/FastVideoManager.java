/*
 * Process-wide singleton that hands large lists from one screen to the next by reference. One
 * screen stores a list and the next reads it. Setters keep the caller's list object, so later
 * changes to that list are seen by every reader.
 */
package com.valnotor.machat;

import com.valnotor.machat.model.imageselect.LocalMedia;
import com.valnotor.machat.model.post.PostListItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在页面之间传递较大的列表（不经过 Intent）
 */
public class FastVideoManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final FastVideoManager INSTANCE = new FastVideoManager();

    private ArrayList<LocalMedia> mLocalMedia;
    private List<PostListItemBean> mSampSoundList;
    /**
     * Keyed by user id; each entry stays until clearFastMap is called.
     */
    private final Map<String, List<PostListItemBean>> mFastMap = new HashMap<>();

    public static FastVideoManager getInstance() {
        return INSTANCE;
    }

    /** 相册列表，供预览页按 position 取用 */
    public void setLocalMedia(ArrayList<LocalMedia> localMedia) {
        mLocalMedia = localMedia;
    }

    public ArrayList<LocalMedia> getLocalMedia() {
        return mLocalMedia;
    }

    /** 同款原声的视频列表，供视频页播放 */
    public void setSampSoundList(List<PostListItemBean> list) {
        mSampSoundList = list;
    }

    public List<PostListItemBean> getSampSoundList() {
        return mSampSoundList;
    }

    /** 按用户保存的视频列表 */
    public void setFastMap(String uid, List<PostListItemBean> postList) {
        // Storing a second list under the same uid replaces the first.
        mFastMap.put(uid, postList);
    }

    /**
     * Returns null when nothing was stored for this uid or after clearFastMap.
     */
    public List<PostListItemBean> getFastMap(String uid) {
        return mFastMap.get(uid);
    }

    public void clearFastMap() {
        mFastMap.clear();
    }
}
