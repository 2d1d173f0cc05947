/*
 * Encodes to Base64 on one line with no line breaks, and decodes strings or bytes with Android's
 * default flags; bad input throws IllegalArgumentException.
 */
package com.lanvilio.chinapay.util;

import android.util.Base64;

/**
 * Base64编解码，解码时忽略换行
 */
public final class Base64Util
{
    public static String encode(byte[] data)
    {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text)
    {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static byte[] decode(byte[] text)
    {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
