/*
 * Unit tests of AppUtil.parseResponse on both reply forms that PaymentServer produces. The first,
 * "1|ciphertext|signature", is decrypted with AppUtil.sessionKey into ChinaPayConfig.responseXml.
 * The second, "0|signature|plain XML", has its code and description copied into ChinaPayGlobals by
 * DefaultResponse.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvilio.chinapay.model.DefaultResponse;
import com.lanvilio.chinapay.model.ParsedResponse;
import com.lanvilio.chinapay.util.AppUtil;
import com.lanvilio.chinapay.util.ChinaPayConfig;
import com.lanvilio.chinapay.util.ChinaPayGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class WireTest
{
    private static final String REPLY = "<CpPay><respCode>0000</respCode><respDesc>成功</respDesc></CpPay>";

    @Test
    public void processedReplyIsDecryptedWithTheSessionKey() throws Exception
    {
        // 24 bytes is a full DESede key. REPLY pads to 72 bytes, whose 96 Base64 characters the
        // MIME encoder splits into two lines, so the parse is shown to accept a line break.
        AppUtil.sessionKey = "123456789012345678901234".getBytes();
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AppUtil.sessionKey, "DESede"));
        String reply = "1|" + Base64.getMimeEncoder().encodeToString(cipher.doFinal(REPLY.getBytes(StandardCharsets.UTF_8))) + "|c2ln";

        assertTrue(AppUtil.parseResponse(reply));
        assertEquals(REPLY, ChinaPayConfig.responseXml);
    }

    @Test
    public void refusalReachesTheErrorGlobalsThroughDefaultResponse()
    {
        // The field order follows PaymentServer.refusal: signature second, plain Base64 XML third.
        String refusal = "0|c2ln|" + Base64.getEncoder().encodeToString(
                "<CpPay><respCode>9002</respCode><respDesc>商户未登记</respDesc></CpPay>".getBytes(StandardCharsets.UTF_8));

        assertFalse(AppUtil.parseResponse(refusal));
        // parseResponse returns false for the refusal, yet constructing DefaultResponse copies its
        // code and description into ChinaPayGlobals; the parsed wrapper itself carries no code.
        ParsedResponse response = new ParsedResponse(new DefaultResponse());
        assertNull(response.getCode());
        assertEquals("9002", ChinaPayGlobals.errorCode);
        assertEquals("商户未登记", ChinaPayGlobals.errorDesc);

        // a reply that is neither form leaves no stale refusal behind
        assertFalse(AppUtil.parseResponse("garbage"));
        new DefaultResponse();
        assertEquals("", ChinaPayGlobals.errorCode);
    }
}
