package com.valvatra.app.entity;

/**
 * 更新接口返回的版本信息
 */
public class MyVersion {
    //版本号
    public int verCode;
    //是否强制更新：1强制，0可选
    public int isForce;
    //安装包下载地址
    public String downloadUrl;
    //版本名称
    public String verName;
}
