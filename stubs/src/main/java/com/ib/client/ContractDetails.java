package com.ib.client;

/**
 * Stand-in for the TWS API's ContractDetails, which the library only passes through.
 */
public class ContractDetails {
}
