/*
 * Checks PinEncryptor by decrypting its output with a separately built key and comparing the
 * result with a PIN block worked out by hand; it also checks that the hex is upper case.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;

import com.lanvilio.chinapay.util.PinEncryptor;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PinEncryptorTest
{
    @Test
    public void encryptsTheFormatZeroPinBlockUnderTheDoubleLengthKey() throws Exception
    {
        // PIN field 06123456FFFFFFFF, PAN field 0000 + 020011223344 (the 12 digits left of the
        // check digit 5): their XOR, worked out by hand, is 06123656EEDDCCBB.
        String encrypted = PinEncryptor.encrypt("123456", "6222020200112233445", "0123456789ABCDEFFEDCBA9876543210");

        // The 16-byte key with its first 8 bytes appended again, the same 24-byte layout the
        // encryptor builds.
        byte[] key = hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        byte[] block = cipher.doFinal(hex(encrypted));
        StringBuilder clear = new StringBuilder();
        for (byte b : block)
            clear.append(String.format("%02X", b));
        assertEquals("06123656EEDDCCBB", clear.toString());
        // A string equals its upper-case form only if every hex letter in it is already upper
        // case.
        assertEquals(encrypted.toUpperCase(), encrypted);
    }

    private static byte[] hex(String text)
    {
        // Parses two hex digits per byte.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
