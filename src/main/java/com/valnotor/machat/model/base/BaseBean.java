/*
 * Common response shape with an int code, a message and an error object; only error has a setter
 * here.
 */
package com.valnotor.machat.model.base;

public class BaseBean {

    private int code;
    private String msg;

    private ErrorBean error;


    public String getMsg() {
        return msg;
    }


    public int getCode() {
        return code;
    }

    public ErrorBean getError() {
        return error;
    }

    public void setError(ErrorBean error) {
        this.error = error;
    }
}
