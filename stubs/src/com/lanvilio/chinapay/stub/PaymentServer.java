/*
 * Stand-in for the payment server (stubs/): a small HTTP server on 127.0.0.1 that answers the
 * plug-in's requests from the data files in stubs/data and from what it receives. It is not the
 * real payment server and moves no money.
 *
 *   start:                  mvn -B test-compile exec:java@stub
 *   write the config asset: mvn -B test-compile exec:java@stub -Dstub.args="config 898000000000001 src/main/assets/chinapay_config.xml"
 */
package com.lanvilio.chinapay.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public final class PaymentServer
{
    static final String DIR = "stubs/";
    static final String[] ORDER_COLUMNS = { "merchantId", "merchantOrderId", "merchantOrderTime", "orderKey", "sign",
            "payType", "merchantOrderAmt", "merchantName", "productName", "panType", "pan", "realName", "idType", "idNo",
            "mobileNumber", "email", "bankInfo" };

    public final Properties settings = new Properties();
    final List<Map<String, String>> orders = new ArrayList<>();
    final Map<String, String[]> cards = new HashMap<>();
    final LinkedHashMap<String, String[]> banks = new LinkedHashMap<>();
    final Set<String> paidOrders = new HashSet<>();
    final Map<String, String> pinKeys = new HashMap<>();
    /** the feedback it kept: the GetFeedback.Req fields of each */
    public final List<Map<String, String>> feedback = new ArrayList<>();
    final PrivateKey privateKey;
    final String publicKey;
    final SecureRandom random = new SecureRandom();
    HttpServer server;

    public PaymentServer() throws Exception
    {
        try (InputStream in = new FileInputStream(DIR + "server.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String[] row : rows("orders.csv")) {
            Map<String, String> order = new HashMap<>();
            for (int i = 0; i < ORDER_COLUMNS.length; i++)
                order.put(ORDER_COLUMNS[i], row[i].equals("-") ? null : row[i]);
            orders.add(order);
        }
        for (String[] row : rows("cards.csv"))
            cards.put(row[0], row);
        for (String[] row : rows("banks.csv"))
            banks.put(row[0], row);
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("private_key.pem")));
        publicKey = Base64.getEncoder().encodeToString(pem("public_key.pem"));
    }

    static List<String[]> rows(String file) throws Exception
    {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + "data/" + file), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#"))
                rows.add(line.split(",", -1));
        return rows;
    }

    static byte[] pem(String file) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(DIR + "data/" + file)))
            if (!line.startsWith("#") && !line.startsWith("-----"))
                text.append(line);
        return Base64.getDecoder().decode(text.toString());
    }

    public String address()
    {
        return "http://127.0.0.1:" + settings.getProperty("port");
    }

    public void start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext("/cpServer", exchange -> reply(exchange, handle(new String(body(exchange), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/supportBank.jsp", exchange -> reply(exchange, bankList().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/update/", exchange -> reply(exchange, Files.readAllBytes(Paths.get(settings.getProperty("updateFile")))));
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    static byte[] body(HttpExchange exchange) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, byte[] body) throws java.io.IOException
    {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads one /cpServer request: b64(configVersion)|b64(RSA(sessionKey))|b64(3DES(xml))|b64(xml). */
    synchronized String handle(String request)
    {
        String[] fields = request.split("\\|");
        byte[] sessionKey;
        Element xml;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            sessionKey = rsa.doFinal(Base64.getMimeDecoder().decode(fields[1]));
            String text = new String(des(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(fields[2]), sessionKey), StandardCharsets.UTF_8);
            xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            return refusal("9001", "报文无法解密");
        }
        String application = xml.getAttribute("application");
        String body;
        switch (application) {
            case "Init.Req":
                if (orderOf(xml, false) == null)
                    return refusal("9002", "商户未登记");
                body = init(xml);
                break;
            case "CheckOrder.Req":
                body = checkOrder(xml);
                break;
            case "GetCardInfo.Req":
                String[] bank = bankOf(text(xml, "pan"));
                body = bank == null ? code("2001", "不支持该银行卡") : code("0000", "成功") + element("bankInfo", bank[1]);
                break;
            case "OrderPay.Req":
                body = orderPay(xml);
                break;
            case "GetFeedback.Req":
                Map<String, String> kept = new HashMap<>();
                for (String name : new String[] { "merchantId", "merchantOrderId", "comments", "idType", "idNo", "realName", "mobileNumber" })
                    kept.put(name, text(xml, name));
                feedback.add(kept);
                body = code("0000", "成功");
                break;
            default:
                return refusal("9003", "未知交易");
        }
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay application=\"" + application.replace(".Req", ".Rsp") + "\">" + body + "</CpPay>";
        try {
            return "1|" + Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, reply.getBytes(StandardCharsets.UTF_8), sessionKey)) + "|" + sign(reply);
        } catch (Exception e) {
            return refusal("9004", "应答加密失败");
        }
    }

    String init(Element xml)
    {
        String merchantId = text(xml, "merchantId");
        String serialNo = String.valueOf(100000000L + random.nextInt(900000000));
        StringBuilder pinKey = new StringBuilder();
        for (int i = 0; i < 32; i++)
            pinKey.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        pinKeys.put(serialNo, pinKey.toString());
        StringBuilder body = new StringBuilder(code("0000", "成功"));
        body.append(element("pluginSerialNo", serialNo)).append(element("pinKey", pinKey.toString())).append(element("keyVersion", "01"));
        boolean update = !settings.getProperty("pluginVersion").equals(xml.getAttribute("pluginVersion"));
        if (update || !configVersion(merchantId).equals(text(xml, "configVersion"))) {
            String configData = Base64.getEncoder().encodeToString(configXml(merchantId).getBytes(StandardCharsets.UTF_8));
            body.append(element("configData", configData));
            body.append(element("configDigest", md5Hex(configData + xml.getAttribute("terminalPhysicalNo"))));
        }
        if (update)
            body.append(element("updateUrl", address() + "/update/chinapay.apk"));
        return body.toString();
    }

    String checkOrder(Element xml)
    {
        Map<String, String> order = orderOf(xml, true);
        String failure = orderFailure(order, xml);
        if (failure != null)
            return failure;
        StringBuilder body = new StringBuilder(code("0000", "成功"));
        for (String name : new String[] { "payType", "merchantName", "productName", "merchantOrderAmt", "panType", "pan",
                "realName", "idType", "idNo", "mobileNumber", "email", "bankInfo" })
            if (order.get(name) != null)
                body.append(element(name, order.get(name)));
        return body.toString();
    }

    String orderPay(Element xml)
    {
        Map<String, String> order = orderOf(xml, true);
        String failure = orderFailure(order, xml);
        if (failure != null)
            return failure;
        String[] card = cards.get(text(xml, "pan"));
        if (card == null)
            return code("3001", "卡号无效");
        if ("01".equals(text(xml, "panType"))) {
            if (!card[2].equals(text(xml, "panData")) || !card[3].equals(text(xml, "cvn2")))
                return code("3003", "有效期或CVN2错误");
        } else {
            String pinKey = pinKeys.get(xml.getAttribute("pluginSerialNo"));
            if (pinKey == null || !card[1].equals(pinOf(text(xml, "pin"), card[0], pinKey)))
                return code("3002", "密码错误");
        }
        if ("2".equals(order.get("payType")) && !order.get("merchantOrderAmt").equals(text(xml, "merchantOrderAmt")))
            return code("3004", "金额不符");
        paidOrders.add(order.get("merchantId") + "/" + order.get("merchantOrderId"));
        return code("0000", "支付成功");
    }

    /** The order the request names; with checkId, only one whose merchant order id matches too. */
    Map<String, String> orderOf(Element xml, boolean checkId)
    {
        for (Map<String, String> order : orders)
            if (order.get("merchantId").equals(text(xml, "merchantId"))
                    && (!checkId || order.get("merchantOrderId").equals(text(xml, "merchantOrderId"))))
                return order;
        return null;
    }

    String orderFailure(Map<String, String> order, Element xml)
    {
        if (order == null)
            return code("1001", "订单不存在");
        for (String name : new String[] { "merchantOrderTime", "orderKey", "sign" })
            if (!order.get(name).equals(text(xml, name)))
                return code("1002", "订单校验失败");
        if (isPaid(order.get("merchantId"), order.get("merchantOrderId")))
            return code("1003", "订单已支付");
        return null;
    }

    public boolean isPaid(String merchantId, String merchantOrderId)
    {
        return paidOrders.contains(merchantId + "/" + merchantOrderId);
    }

    String[] bankOf(String pan)
    {
        for (String[] bank : banks.values())
            if (pan != null && pan.startsWith(bank[0]))
                return bank;
        return null;
    }

    String bankList()
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><banks>");
        for (String[] bank : banks.values())
            xml.append("<bank>").append(element("icon", bank[1])).append(element("flag", bank[2])).append("</bank>");
        return xml.append("</banks>").toString();
    }

    String configVersion(String merchantId)
    {
        return settings.getProperty("configVersion") + "-" + merchantId;
    }

    String configXml(String merchantId)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><config>" + element("configVersion", configVersion(merchantId))
                + element("serverAddress", address()) + element("publicKey", publicKey) + "</config>";
    }

    /** The PIN in an ANSI X9.8 format-0 PIN block, encrypted under a double-length key (32 hex digits). */
    static String pinOf(String pinBlockHex, String pan, String pinKey)
    {
        try {
            byte[] key = Arrays.copyOf(hex(pinKey), 24);
            System.arraycopy(key, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            byte[] block = cipher.doFinal(hex(pinBlockHex));
            byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
            StringBuilder clear = new StringBuilder();
            for (int i = 0; i < 8; i++)
                clear.append(String.format("%02X", (block[i] ^ panField[i]) & 0xFF));
            int length = Integer.parseInt(clear.substring(1, 2), 16);
            return clear.substring(2, 2 + length);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] hex(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static byte[] des(int mode, byte[] data, byte[] key) throws Exception
    {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"));
        return cipher.doFinal(data);
    }

    String sign(String text) throws Exception
    {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** The plain form of a request it does not process: 0|signature|b64(refusal xml). */
    String refusal(String code, String desc)
    {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay>" + code(code, desc) + "</CpPay>";
        try {
            return "0|" + sign(xml) + "|" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String code(String code, String desc)
    {
        return element("respCode", code) + element("respDesc", desc);
    }

    static String element(String name, String value)
    {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    static String text(Element xml, String name)
    {
        NodeList nodes = xml.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    static String md5Hex(String text)
    {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** No arguments: serve until stopped. "config merchantId file": write the encrypted config asset. */
    public static void main(String[] args) throws Exception
    {
        PaymentServer stub = new PaymentServer();
        if (args.length == 3 && args[0].equals("config")) {
            byte[] key = Base64.getMimeDecoder().decode(stub.settings.getProperty("configKey"));
            byte[] asset = des(Cipher.ENCRYPT_MODE, stub.configXml(args[1]).getBytes(StandardCharsets.UTF_8), key);
            Files.write(Paths.get(args[2]), Base64.getEncoder().encode(asset));
            return;
        }
        stub.start();
        System.out.println("Stand-in payment server on " + stub.address());
        Thread.currentThread().join();
    }
}
