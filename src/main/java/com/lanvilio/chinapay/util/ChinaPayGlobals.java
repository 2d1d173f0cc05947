/*
 * Static state outside the per-payment reset. DefaultResponse moves plainText into errorCode and
 * errorDesc and then sets it to null, and the keyboard flags keep their values across payments.
 */
package com.lanvilio.chinapay.util;

/**
 * 全局状态：服务器地址、拒绝应答的错误信息和安全键盘的设置
 */
public final class ChinaPayGlobals
{
    public static String serverUrl = "";
    public static String errorCode = "";
    public static String errorDesc = "";
    /** 拒绝应答的明文报文 */
    public static String plainText;
    public static String signatureValue;

    public static boolean keyboardVisible = false;
    public static boolean upperCase = false;
    /** true: 键盘输入以密码方式显示 */
    public static boolean passwordMode = true;
    public static float keyTextSize = 20;
}
