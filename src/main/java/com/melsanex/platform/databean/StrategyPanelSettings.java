/*
 * Keeps one show flag per panel figure in an array indexed like NAMES, all on by default, and
 * moves the flags to and from JSON name-value pairs, with XML attributes read as well; each getter
 * and setter pair works on one fixed index.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** Which figures the strategy panel of a chart shows. */
public class StrategyPanelSettings implements JsonText, JsonPersistable
{
  /**
   * The order here fixes each flag's index used by the accessors below and the key it is stored
   * under, so entries must not be reordered or removed without changing those indexes.
   */
  private static final String[] NAMES = { "showPosition", "showEntryPrice", "showCurrentPnL", "showRealizedPnL",
      "showUnrealizedPnL", "showTotalPnL", "showStopPnL", "showTargetPnL", "showRiskRatio" };

  public StrategyPanelSettings() { java.util.Arrays.fill(show, true); }

  /**
   * Defaults are set first, then fromJSON overwrites every flag.
   */
  public StrategyPanelSettings(JSONObject jo) { this(); fromJSON(jo); }

  @Override
  public List getNVPs()
  {
    List l = new java.util.ArrayList();
    for (int i = 0; i < NAMES.length; i++) l.add(nvp(NAMES[i], show[i], true));
    return l;
  }

  @Override
  public void fromJSON(JSONObject jo) { for (int i = 0; i < NAMES.length; i++) show[i] = jo.is(NAMES[i], true); }

  /** Reads the attributes of a strategy_panel element of an older settings file. */
  public void read(Element e)
  {
    // Only attributes that are present change a flag; missing ones keep the value already held.
    for (int i = 0; i < NAMES.length; i++) if (e.hasAttribute(NAMES[i])) show[i] = CollectionUtil.toBoolean(e.getAttribute(NAMES[i]));
  }

  public boolean isShowPosition() { return show[0]; }
  public void setShowPosition(boolean b) { show[0] = b; }
  public boolean isShowEntryPrice() { return show[1]; }
  public void setShowEntryPrice(boolean b) { show[1] = b; }
  public boolean isShowCurrentPnL() { return show[2]; }
  public void setShowCurrentPnL(boolean b) { show[2] = b; }
  public boolean isShowRealizedPnL() { return show[3]; }
  public void setShowRealizedPnL(boolean b) { show[3] = b; }
  public boolean isShowUnrealizedPnL() { return show[4]; }
  public void setShowUnrealizedPnL(boolean b) { show[4] = b; }
  public boolean isShowTotalPnL() { return show[5]; }
  public void setShowTotalPnL(boolean b) { show[5] = b; }
  public boolean isShowStopPnL() { return show[6]; }
  public void setShowStopPnL(boolean b) { show[6] = b; }
  public boolean isShowTargetPnL() { return show[7]; }
  public void setShowTargetPnL(boolean b) { show[7] = b; }
  public boolean isShowRiskRatio() { return show[8]; }
  public void setShowRiskRatio(boolean b) { show[8] = b; }

  /**
   * Sized from NAMES so the two always have the same length.
   */
  private final boolean[] show = new boolean[NAMES.length];
}
