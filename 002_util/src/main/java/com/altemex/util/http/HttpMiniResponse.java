package com.altemex.util.http;

import java.util.Map;

/**
 * Status, reason text, body and headers of one exchange.
 */
public interface HttpMiniResponse
{
    /**
     * @return An integer statuscode as requested by HTTP spec.
     */
    int getResponseCode();

    String getResponseString();

    String getBody();

    Map getHeaders();
}
