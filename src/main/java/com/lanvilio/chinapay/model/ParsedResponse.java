/*
 * Holds fields that XmlParser writes directly through package access: code and desc from replies,
 * and serverAddress and publicKey from the configuration. The copy constructor takes all four.
 */
package com.lanvilio.chinapay.model;

/**
 * 解析后的应答：应答码、应答描述，配置文件中的服务器地址和公钥
 */
public class ParsedResponse
{
    String code;
    String desc;
    String serverAddress;
    String publicKey;

    /**
     * Package-private, so only model classes such as XmlParser create empty instances.
     */
    ParsedResponse()
    {
    }

    public ParsedResponse(ParsedResponse response)
    {
        code = response.code;
        desc = response.desc;
        serverAddress = response.serverAddress;
        publicKey = response.publicKey;
    }

    public String getCode()
    {
        return code;
    }

    public String getDesc()
    {
        return desc;
    }

    public String getServerAddress()
    {
        return serverAddress;
    }

    public String getPublicKey()
    {
        return publicKey;
    }
}
