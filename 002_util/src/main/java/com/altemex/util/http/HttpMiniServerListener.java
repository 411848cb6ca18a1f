/*
 * HttpMiniServer calls one of these per request; returning null sends no reply.
 */
package com.altemex.util.http;

public interface HttpMiniServerListener
{
    HttpMiniResponse doPost(String uri, String body);
    HttpMiniResponse doGet(String uri);
    HttpMiniResponse doPut(String uri, String body);
}
