/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves.
 */
package com.tencent.tauth;

/**
 * Empty here, while the QQ SDK's UiError carries errorCode, errorMessage and errorDetail.
 */
public class UiError {
}
