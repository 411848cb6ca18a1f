package com.ib.client;

/**
 * Stand-in for the TWS API's Execution, which the library only passes through.
 */
public class Execution {
}
