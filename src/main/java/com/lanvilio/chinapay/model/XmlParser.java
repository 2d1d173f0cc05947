/*
 * Parses one XML message into a DOM and reads elements by tag name, according to the type set
 * before parse. Each parse creates a new ParsedResponse. Types 2 and 6 also build an OrderInfo,
 * type 7 builds a list of BankItem, and types 1, 2, 4 and 5 write their values straight into the
 * static ChinaPayConfig fields. Call setType first, then parse, then the getters. An unknown type
 * leaves everything except the new empty response untouched.
 */
package com.lanvilio.chinapay.model;

import com.lanvilio.chinapay.data.BankItem;
import com.lanvilio.chinapay.data.OrderInfo;
import com.lanvilio.chinapay.util.ChinaPayConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 报文解析。类型：1 初始化应答，2 订单验证应答，3 支付应答，4 配置文件，5 商户订单，
 * 6 银行卡信息及意见反馈应答，7 支持银行列表。
 * An absent element stays null; an empty one gives "".
 */
public final class XmlParser
{
    /**
     * Selects the switch branch in parse; it stays 0 until setType is called, and 0 matches no
     * case.
     */
    private int type;
    /** the element whose descendants text() reads */
    private Element scope;
    private ParsedResponse response;
    /**
     * Set only by types 2 and 6; a parse of another type on the same instance leaves the earlier
     * value here.
     */
    private OrderInfo orderInfo;
    /**
     * Raw list of BankItem, set only by type 7; it is empty, not null, when the message has no
     * bank element.
     */
    private ArrayList items;

    public void setType(int type)
    {
        this.type = type;
    }

    public void parse(Reader reader) throws Exception
    {
        // The reader is consumed fully, and malformed XML throws here before any field is touched.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
        // text() searches below this element, so tags are found at any depth, not only as direct
        // children.
        scope = document.getDocumentElement();
        response = new ParsedResponse();
        switch (type) {
            case 1:
                readCode();
                ChinaPayConfig.pluginSerialNo = textOrEmpty("pluginSerialNo");
                ChinaPayConfig.pinKey = textOrEmpty("pinKey");
                ChinaPayConfig.keyVersion = textOrEmpty("keyVersion");
                ChinaPayConfig.configData = textOrEmpty("configData");
                ChinaPayConfig.configDigest = textOrEmpty("configDigest");
                ChinaPayConfig.updateUrl = textOrEmpty("updateUrl");
                break;
            case 2:
                readCode();
                ChinaPayConfig.payType = textOrEmpty("payType");
                orderInfo = new OrderInfo();
                orderInfo.setMerchantName(text("merchantName"));
                orderInfo.setProductName(text("productName"));
                orderInfo.setMoney(text("merchantOrderAmt"));
                orderInfo.setCardType(text("panType"));
                orderInfo.setCardNum(text("pan"));
                orderInfo.setName(text("realName"));
                orderInfo.setIdType(text("idType"));
                orderInfo.setIdNo(text("idNo"));
                orderInfo.setPhone(text("mobileNumber"));
                orderInfo.setEmail(text("email"));
                orderInfo.setBankInfo(text("bankInfo"));
                break;
            case 3:
                readCode();
                break;
            case 4:
                ChinaPayConfig.configVersion = textOrEmpty("configVersion");
                response.serverAddress = text("serverAddress");
                response.publicKey = text("publicKey");
                break;
            case 5:
                ChinaPayConfig.merchantId = text("merchantId");
                ChinaPayConfig.merchantOrderId = text("merchantOrderId");
                ChinaPayConfig.orderTime = text("merchantOrderTime");
                ChinaPayConfig.orderKey = text("orderKey");
                ChinaPayConfig.sign = text("sign");
                break;
            case 6:
                readCode();
                orderInfo = new OrderInfo();
                orderInfo.setBankInfo(text("bankInfo"));
                break;
            case 7:
                items = new ArrayList();
                // Collected from the whole document in document order, so the list order follows
                // the XML.
                NodeList banks = scope.getElementsByTagName("bank");
                for (int i = 0; i < banks.getLength(); i++) {
                    // Narrowing scope makes text() read this bank's own icon and flag rather than
                    // the first bank's; afterwards scope stays on the last bank.
                    scope = (Element) banks.item(i);
                    BankItem item = new BankItem();
                    item.setIcon(text("icon"));
                    // flag becomes "" when absent or empty, so BankItem.flag is never null on this
                    // path.
                    item.setFlag(textOrEmpty("flag"));
                    items.add(item);
                }
                break;
            default:
                break;
        }
    }

    private void readCode()
    {
        // Either value is null when its element is absent.
        response.code = text("respCode");
        response.desc = text("respDesc");
    }

    private String text(String name)
    {
        NodeList nodes = scope.getElementsByTagName(name);
        // The first match in document order wins. An empty element returns "" and an absent one
        // returns null: for example, <respDesc/> gives "", and no respDesc element gives null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private String textOrEmpty(String name)
    {
        String value = text(name);
        return value == null ? "" : value;
    }

    public ParsedResponse getResponse()
    {
        return response;
    }

    public OrderInfo getOrderInfo()
    {
        return orderInfo;
    }

    public ArrayList getItems()
    {
        return items;
    }
}
