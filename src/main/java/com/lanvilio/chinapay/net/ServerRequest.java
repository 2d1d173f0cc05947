/*
 * Immutable pair of the URL that a ServerSession posts to and the message body it sends as UTF-8.
 */
package com.lanvilio.chinapay.net;

/**
 * 一次发往支付服务器的请求：地址和报文
 */
public final class ServerRequest
{
    private final String uri;
    private final String content;

    public ServerRequest(String uri, String content)
    {
        this.uri = uri;
        this.content = content;
    }

    public String getUri()
    {
        return uri;
    }

    public String getContent()
    {
        return content;
    }
}
