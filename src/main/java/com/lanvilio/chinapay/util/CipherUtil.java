/*
 * Wraps JCE 3DES in ECB mode with PKCS5 padding; encrypt output grows to the next multiple of 8
 * bytes, so 10 bytes become 16.
 */
package com.lanvilio.chinapay.util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加解密，密钥取前24字节
 */
public final class CipherUtil
{
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception
    {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception
    {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) throws Exception
    {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Keys shorter than 24 bytes are filled with zero bytes, so a 16-byte key gets 8 appended.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"));
        return cipher.doFinal(data);
    }
}
