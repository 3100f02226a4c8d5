package com.melsanex.platform.common;

import com.melsanex.common.ui.util.FXIcon;

/**
 * An action made from its id and icon, as a dock's buttons are.
 */
public class ActionInfo extends PlatformAction
{
  public ActionInfo(String actionId, FXIcon icon) { super(actionId, icon); }
}
