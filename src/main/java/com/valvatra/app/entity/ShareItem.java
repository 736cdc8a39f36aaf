/*
 * Share content that a web page sets through jsShare, together with the page's address.
 */
package com.valvatra.app.entity;

/**
 * 网页通过jsShare设置的分享内容
 */
public class ShareItem {
    public String title;
    public String body;
    public String jump_url;
    public String img_url;
    //设置分享内容的网页地址
    public String url;
}
