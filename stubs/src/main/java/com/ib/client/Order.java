package com.ib.client;

/**
 * Stand-in for the TWS API's Order, which the library only passes through.
 */
public class Order {
}
