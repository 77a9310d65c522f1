/*
 * Serializable record of one grab from a red packet: who grabbed it, their avatar, the amount, the
 * time and the best-luck flag. Accessors read and write fields directly with no checks. The empty
 * constructor leaves the strings null and rec_time and is_best at 0, which reads as not best.
 */
package com.valnotor.machat.model;

import java.io.Serializable;

public class RedBaoData implements Serializable {
    /**
     * 抢包者昵称
     */
    private String nickname;
    /**
     * 用户头像
     */
    private String headimg;
    /**
     * 抢包金额
     */
    private String money;
    /**
     * 抢包时间
     */
    private long rec_time;
    /**
     * 是否是手气最佳(1：是，0：否)
     */
    private int is_best;

    public RedBaoData(){}

    /**
     * Arguments map one to one onto fields in declaration order; money stays a string, so whatever
     * formatting the caller passed is kept.
     */
    public RedBaoData(String nickname, String headimg, String money, long rec_time,int is_best){
        super();
        this.nickname = nickname;
        this.headimg = headimg;
        this.money = money;
        this.rec_time = rec_time;
        this.is_best = is_best;
    }

    public String get_Nickname(){
        return nickname;
    }

    public String get_Headimg(){
        return headimg;
    }
    public String get_money(){
        return money;
    }
    public long get_rec_time(){
        return rec_time;
    }
    public int get_is_best(){
        return is_best;
    }

    public void set_Nickname(String nickname){
        this.nickname = nickname;
    }
    public void set_Headimg(String headimg){
        this.headimg = headimg;
    }
    public void set_money(String money){
        this.money = money;
    }
    public void set_rec_time(long rec_time){
        this.rec_time = rec_time;
    }
    public void set_is_best(int is_best){
        this.is_best = is_best;
    }
}
