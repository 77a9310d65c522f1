package com.valnotor.machat.utils.UpdateApp;

/**
 *
 * @ClassName: VersionEntity
 * device_id 平台标识
 * code 版本code
 * name 版本名称
 * describe 描述
 * url   下载地址
 * is_must_upgrade  是否必须升级
 * status 版本状态
 */
public class VersionEntity {
    /**
     * A plain data holder; is_must_upgrade and status are kept as raw strings as received.
     */
    public String device_id;
    public int code;
    public String name;
    public String describe;
    public String url;
    public String is_must_upgrade;
    public String status;
}
