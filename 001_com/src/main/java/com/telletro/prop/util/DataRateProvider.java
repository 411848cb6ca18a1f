package com.telletro.prop.util;

/**
 * Tracks data rates for various queues in daemon views
 */
public interface DataRateProvider {
  /**
   * If the view tracks incoming rates, then this indicates the speed data is being received into the view
   */
  public abstract int countInboundDataProcessed();
  /**
  * If the view tracks outgoing rates, then this indicates the speed data is being sent out of the view
  */
  public abstract int countOutboundDataProcessed();
  /**
   * Indicates how many messages are currently waiting to be processed in the view
   */
  public abstract int countDataWaiting();
}
