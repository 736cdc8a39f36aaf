/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: a request to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here, while the WeChat SDK's BaseReq has transaction and openId fields and a checkArgs
 * method.
 */
public abstract class BaseReq {
}
