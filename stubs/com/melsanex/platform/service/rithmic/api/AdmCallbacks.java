package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's AdmCallbacks, the callbacks of the engine's administrative side: the
 * alerts on its connections (ready, login failed, closed). The R|API is a native trading library
 * that no registry serves; this package replaces the members the Rithmic connector calls (see
 * REngine).
 */
public interface AdmCallbacks {
  void onAlert(RAlertInfo info);
}
