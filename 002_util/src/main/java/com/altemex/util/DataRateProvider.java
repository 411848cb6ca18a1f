/*
 * Reports counts of inbound and outbound data processed and of data still waiting.
 */
package com.altemex.util;

public interface DataRateProvider
{
    public int countInboundDataProcessed();

    public int countOutboundDataProcessed();

    public int countDataWaiting();
}
