/*
 * Builds the 8-byte PIN block by XORing the PIN field with the PAN field, encrypts it with the
 * 16-byte key expanded to 24 bytes, and returns 16 hex digits.
 */
package com.lanvilio.chinapay.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码加密：ANSI X9.8 格式0的PIN block，用双倍长PIN密钥做3DES加密
 */
public final class PinEncryptor
{
    /**
     * @param pin    the PIN digits
     * @param pan    the card number
     * @param pinKey 32 hex digits, a double-length 3DES key
     * @return the encrypted PIN block as upper-case hex
     */
    public static String encrypt(String pin, String pan, String pinKey) throws Exception
    {
        // For example, PIN 123456 gives 06123456, which is padded to 06123456FFFFFFFF; only PINs
        // of at most 14 digits fit in 16 hex digits.
        String pinField = String.format("0%X%s", pin.length(), pin);
        while (pinField.length() < 16)
            pinField += "F";
        // Takes the 12 digits before the last (check) digit: 6222020200112233445 gives
        // 020011223344, and a PAN under 13 digits throws.
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = hexToBytes(pinField);
        byte[] panBytes = hexToBytes(panField);
        for (int i = 0; i < 8; i++)
            block[i] ^= panBytes[i];

        byte[] doubleKey = hexToBytes(pinKey);
        byte[] key = new byte[24];
        // Copying K1 again after K1K2 makes the 24-byte key that DESede needs; a pinKey under 32
        // hex digits throws here.
        System.arraycopy(doubleKey, 0, key, 0, 16);
        System.arraycopy(doubleKey, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(block))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex)
    {
        // An odd-length string drops its last digit.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
