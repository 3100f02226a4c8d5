package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderFailureReport (a request that failed before it reached the exchange). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderFailureReport extends ROrderReport {
}
