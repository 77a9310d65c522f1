/*
 * Serializable song record holding an id, title, singer, lyric, audio and image links, plus a play
 * flag. Identity rests on the numeric id alone: equals and hashCode both read only song_id. Two
 * records with the same id but different titles or play state therefore count as equal, and can
 * stand in for each other in sets and as map keys.
 */
package com.valnotor.machat.model;

import java.io.Serializable;

public class MusicData implements Serializable {

    /**
     * 歌曲Id
     */
    private long song_id;
    /**
     * 歌曲名称
     */
    private String song_name;
    /**
     * 歌词URL链接
     */
    private String lrc_url;
    /**
     * 歌手
     */
    private String singer;
    /**
     * 歌曲mp3-URL链接
     */
    private String audio_url;
    /**
     * 歌手头像图片URL链接
     */
    private String image_url;
    /**
     * Play state is outside equality, so toggling it never changes how a record matches in a
     * collection.
     */
    private boolean isPlay;

    public MusicData(){}

    public MusicData(long song_id, String song_name, String lrc_url, String singer, String audio_url,String image_url)
    {
        super();
        this.song_id  = song_id;
        this.song_name = song_name;
        this.lrc_url = lrc_url;
        this.singer = singer;
        this.audio_url = audio_url;
        this.image_url = image_url;
    }

    public long getSong_id() {
        return song_id;
    }

    public String getSong_name() {
        return song_name;
    }

    public String getLrc_url() {
        return lrc_url;
    }

    public String getSinger() {
        return singer;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setSong_id(long song_id) {
        this.song_id = song_id;
    }

    public void setSong_name(String song_name) {
        this.song_name = song_name;
    }

    public void setLrc_url(String lrc_url) {
        this.lrc_url = lrc_url;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public boolean isPlay() {
        return isPlay;
    }

    public void setPlay(boolean play) {
        isPlay = play;
    }

    /**
     * hashCode goes by song_id too, so equal songs land in the same hash bucket.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MusicData) {
            MusicData musicData = (MusicData) obj;
            return this.song_id == musicData.song_id;
        }
        // Any other argument, including null, falls to Object identity, which gives false here.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves; for song_id
        // 4294967301 (high 1, low 5) the result is 4.
        return (int) (song_id ^ (song_id >>> 32));
    }
}
