/*
 * Serializable entry of a red packet log holding an amount, a time, a type name, a numeric type
 * and a status code. All values are stored as given; the status codes listed on the field are not
 * enforced, so any int can be set.
 */
package com.valnotor.machat.model;

import java.io.Serializable;

public class RedLogData implements Serializable {

    /**
     * 总金额
     */
    private String amount;
    /**
     * 红包发送或领取/退回时间
     */
    private String rp_time;
    /**
     * 红包类型名称
     */
    private String rp_type_name;
    /**
     * 红包类型
     */
    private int rp_type;
    /**
     * 红包状态(1-红包发送, 2-待领取, 3-已领取, 4-已退回)
     */
    private int status;

    public RedLogData(){}

    /**
     * Takes rp_time before amount, unlike the field order. Both are String, so swapped arguments
     * still compile and silently land in the wrong fields.
     */
    public RedLogData(String rp_time, String amount, String rp_type_name,int rp_type, int status){
        super();
        this.amount = amount;
        this.rp_time = rp_time;
        this.rp_type_name = rp_type_name;
        this.rp_type = rp_type;
        this.status = status;
    }

    public String get_Amount(){
        return amount;
    }
    public String getRp_time(){
        return rp_time;
    }
    public String getRp_type_name(){
        return rp_type_name;
    }
    public int getRp_type(){
        return rp_type;
    }
    public int get_Status(){
        return status;
    }

    public void set_Amount(String amount){
        this.amount = amount;
    }
    public void setRp_time(String rp_time){
        this.rp_time = rp_time;
    }
    public void setRp_type_name(String rp_type_name){
        this.rp_type_name = rp_type_name;
    }
    public void setRp_type(int rp_type){
        this.rp_type = rp_type;
    }
    public void set_Status(int status){
        this.status = status;
    }
}
