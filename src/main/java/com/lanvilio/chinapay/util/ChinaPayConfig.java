/*
 * Static state shared by one payment across the plugin. XmlParser writes the order, configuration
 * and key fields, ServerSession writes responseXml and clears currentRequest on failure, and init
 * resets all of it for the next payment.
 */
package com.lanvilio.chinapay.util;

import com.lanvilio.chinapay.net.ServerRequest;
import com.lanvilio.chinapay.net.ServerSession;

/**
 * 当前支付的参数：订单、终端、配置和服务器应答
 */
public final class ChinaPayConfig
{
    /** 通讯协议版本 */
    public static final String version = "1.0.0";
    /**
     * Not touched by init, so it keeps its value from one payment to the next.
     */
    public static int paymentType = 0;

    public static String pluginVersion;
    public static String terminalModel;
    public static String terminalOs;
    public static String terminalPhysicalNo;

    public static String merchantId;
    public static String merchantOrderId;
    public static String orderTime;
    public static String orderKey;
    public static String sign;
    public static String payType;

    public static String configVersion;
    public static String publicKey;
    public static String sessionKeyText;
    public static String pluginSerialNo;
    public static String pinKey;
    public static String keyVersion;
    public static String configData;
    public static String configDigest;
    public static String updateUrl;

    /**
     * Null after init until a ServerSession reply succeeds.
     */
    public static String responseXml;
    public static ServerRequest currentRequest;
    public static ServerSession session;

    /**
     * Sets the per-payment values back. merchantId stays null until the order is parsed.
     */
    public static void init()
    {
        pluginVersion = terminalModel = terminalOs = terminalPhysicalNo = "";
        merchantOrderId = orderTime = orderKey = sign = payType = "";
        configVersion = publicKey = sessionKeyText = "";
        pluginSerialNo = pinKey = keyVersion = configData = configDigest = updateUrl = "";
        merchantId = null;
        responseXml = null;
        currentRequest = null;
        session = null;
    }

    /**
     * Runs after the field initializers above, so every field starts as init leaves it, with
     * version and paymentType as declared.
     */
    static
    {
        init();
    }
}
