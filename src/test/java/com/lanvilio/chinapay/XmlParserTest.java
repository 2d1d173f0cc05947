/*
 * Runs XmlParser over CpPay bodies, one reply kind per setType value as judged by the fields read:
 * 1 the init reply, 2 order details, 3 a bare code, 4 the config, 5 the host's order, 6 card info
 * and 7 the bank list. Depending on the kind, values land in ChinaPayConfig statics, in
 * getResponse, in getOrderInfo or in getItems. The tests check each of these places, including
 * whether an absent element yields null or an empty string.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvilio.chinapay.data.BankItem;
import com.lanvilio.chinapay.data.OrderInfo;
import com.lanvilio.chinapay.model.XmlParser;
import com.lanvilio.chinapay.util.ChinaPayConfig;

import org.junit.Test;

import java.io.StringReader;

public class XmlParserTest
{
    private static XmlParser parse(int type, String body) throws Exception
    {
        XmlParser parser = new XmlParser();
        parser.setType(type);
        // The type is set before parsing, and the body is wrapped in an XML declaration and the
        // CpPay root.
        parser.parse(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><CpPay>" + body + "</CpPay>"));
        return parser;
    }

    @Test
    public void initReplySetsTheConfigAndLeavesAnAbsentUpdateAddressEmpty() throws Exception
    {
        // init resets the config statics first. The trailing empty field of the joined string
        // shows that updateUrl stays "" rather than null when the element is absent, since null
        // would print as "null".
        ChinaPayConfig.init();
        XmlParser parser = parse(1, "<respCode>0000</respCode><respDesc>ok</respDesc><pluginSerialNo>7</pluginSerialNo>"
                + "<pinKey>AB</pinKey><keyVersion>01</keyVersion><configData>Q0Q=</configData><configDigest>d</configDigest>");
        assertEquals("0000", parser.getResponse().getCode());
        assertEquals("ok", parser.getResponse().getDesc());
        assertEquals("7|AB|01|Q0Q=|d|", ChinaPayConfig.pluginSerialNo + "|" + ChinaPayConfig.pinKey + "|"
                + ChinaPayConfig.keyVersion + "|" + ChinaPayConfig.configData + "|" + ChinaPayConfig.configDigest + "|"
                + ChinaPayConfig.updateUrl);
    }

    @Test
    public void checkOrderReplyKeepsAbsentElementsNullAndEmptyOnesEmpty() throws Exception
    {
        // productName and mobileNumber are absent, while email is present but empty, so the order
        // can be checked for null versus "".
        XmlParser parser = parse(2, "<respCode>0000</respCode><payType>1</payType><merchantName>M</merchantName>"
                + "<merchantOrderAmt>12345</merchantOrderAmt><panType>01</panType><pan>6222</pan><realName>张三</realName>"
                + "<idType>01</idType><idNo>11</idNo><email></email><bankInfo>工商银行</bankInfo>");
        OrderInfo order = parser.getOrderInfo();
        // payType goes to ChinaPayConfig, while merchantOrderAmt, panType, pan and realName come
        // back as money, card type, card number and name.
        assertEquals("1", ChinaPayConfig.payType);
        assertEquals("M|12345|01|6222|张三|01|11|工商银行", order.getMerchantName() + "|" + order.getMoney() + "|"
                + order.getCardType() + "|" + order.getCardNum() + "|" + order.getName() + "|" + order.getIdType() + "|"
                + order.getIdNo() + "|" + order.getBankInfo());
        assertNull(order.getPhone());
        assertNull(order.getProductName());
        assertEquals("", order.getEmail());
    }

    @Test
    public void payAndCardRepliesGiveCodeAndBank() throws Exception
    {
        // A code other than success is still read into the response.
        assertEquals("3002", parse(3, "<respCode>3002</respCode><respDesc>x</respDesc>").getResponse().getCode());
        XmlParser card = parse(6, "<respCode>0000</respCode><bankInfo>农业银行</bankInfo>");
        assertEquals("0000", card.getResponse().getCode());
        assertEquals("农业银行", card.getOrderInfo().getBankInfo());
    }

    @Test
    public void configGivesAddressKeyAndVersion() throws Exception
    {
        XmlParser parser = parse(4, "<configVersion>1-0-898</configVersion><serverAddress>http://127.0.0.1:1</serverAddress>"
                + "<publicKey>MIIB</publicKey>");
        // The version goes to ChinaPayConfig, while the address and key stay on the response
        // object.
        assertEquals("1-0-898", ChinaPayConfig.configVersion);
        assertEquals("http://127.0.0.1:1", parser.getResponse().getServerAddress());
        assertEquals("MIIB", parser.getResponse().getPublicKey());
    }

    @Test
    public void hostOrderFillsTheConfigAndLeavesAMissingFieldNull() throws Exception
    {
        parse(5, "<merchantId>898</merchantId><merchantOrderId>1</merchantOrderId>"
                + "<merchantOrderTime>20261216101500</merchantOrderTime><orderKey>K</orderKey>");
        assertEquals("898|1|20261216101500|K", ChinaPayConfig.merchantId + "|" + ChinaPayConfig.merchantOrderId + "|"
                + ChinaPayConfig.orderTime + "|" + ChinaPayConfig.orderKey);
        // There is no sign element, and the field is expected to be null.
        assertNull(ChinaPayConfig.sign);
    }

    @Test
    public void bankListGivesOneItemPerBank() throws Exception
    {
        XmlParser parser = parse(7, "<bank><icon>工商银行</icon><flag>1</flag></bank><bank><icon>招商银行</icon><flag>0</flag></bank>");
        // Each bank element becomes one BankItem in document order; getItems needs a cast to read
        // it.
        assertEquals(2, parser.getItems().size());
        BankItem second = (BankItem) parser.getItems().get(1);
        assertEquals("招商银行", second.getIcon());
        assertEquals("0", second.getFlag());
    }
}
