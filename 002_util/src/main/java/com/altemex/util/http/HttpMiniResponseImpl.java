/*
 * Holds a status code, reason phrase, body and header map given at construction, and the
 * HttpMiniResponse getters return them unchanged.
 */
package com.altemex.util.http;

import java.util.Map;

public class HttpMiniResponseImpl implements HttpMiniResponse
{
    int responseCode;
    String responseString;
    String body;
    /**
     * Stored by reference, not copied; HttpMiniClient passes in its reused header map.
     */
    Map headers;

    public HttpMiniResponseImpl(int responseCode, String responseString, String body, Map headers)
    {
        this.responseCode = responseCode;
        this.responseString = responseString;
        this.body = body;
        this.headers = headers;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseString()
    {
        return responseString;
    }

    public String getBody()
    {
        return body;
    }

    public Map getHeaders()
    {
        return headers;
    }

}
