package com.lanvilio.chinapay.model;

import com.lanvilio.chinapay.util.ChinaPayGlobals;

import java.io.StringReader;

/**
 * The empty response (no code) that stands for a reply AppUtil.parseResponse did not accept. It
 * moves the refusal that parseResponse kept in ChinaPayGlobals.plainText into
 * ChinaPayGlobals.errorCode and errorDesc ("" when there is none).
 */
public final class DefaultResponse extends ParsedResponse
{
    public DefaultResponse()
    {
        ChinaPayGlobals.errorCode = "";
        ChinaPayGlobals.errorDesc = "";
        if (ChinaPayGlobals.plainText != null) {
            try {
                XmlParser parser = new XmlParser();
                parser.setType(3);
                parser.parse(new StringReader(ChinaPayGlobals.plainText));
                if (parser.getResponse().getCode() != null)
                    ChinaPayGlobals.errorCode = parser.getResponse().getCode();
                if (parser.getResponse().getDesc() != null)
                    ChinaPayGlobals.errorDesc = parser.getResponse().getDesc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ChinaPayGlobals.plainText = null;
        }
    }
}
