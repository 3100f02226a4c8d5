package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderRejectReport (an order rejected). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderRejectReport extends ROrderReport {
}
