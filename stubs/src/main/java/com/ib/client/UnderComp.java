package com.ib.client;

/**
 * Stand-in for the TWS API's UnderComp, which the library only passes through.
 */
public class UnderComp {
}
