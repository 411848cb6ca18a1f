package com.ib.client;

/**
 * Stand-in for the TWS API's Contract, which the library only passes through.
 */
public class Contract {
}
