/*
 * Returns the UTF-8 bytes of text; a null argument throws NullPointerException.
 */
package com.lanvilio.chinapay.util;

import java.nio.charset.StandardCharsets;

public final class Utf8Util
{
    public static byte[] encode(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
