package com.ib.client;

/**
 * Stand-in for the TWS API's OrderState, which the library only passes through.
 */
public class OrderState {
}
