package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's ROrderTradeCorrectReport (a fill corrected by the exchange). The R|API is a native trading library that no registry
 * serves; this package replaces the members the Rithmic connector calls (see REngine).
 */
public class ROrderTradeCorrectReport extends ROrderReport {
}
