/*
 * Restores trade history panels from saved XML or JSON layout and writes them back. Both load
 * paths return null while trading is disabled.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

class TradeHistoryPanelFactory implements PanelFactory
{
  @Override
  public Dockable loadPanel(Element xml)
  {
    if (!FeatureFlags.isTradingEnabled()) return null;
    // Columns are read from the "tradeHistoryPanel" child element, against the service's execution
    // column definitions.
    xml = XmlUtil.getChildElement("tradeHistoryPanel", xml);
    return new TradeHistoryPanel(readColumns(xml, ServiceHome.getExecutionColumns()));
  }

  @Override
  public String saveToString(Dockable panel)
  {
    TradeHistoryPanel p = (TradeHistoryPanel)panel;
    // Only the panel's table is saved, under the name "table", which is the name the JSON loader
    // reads back.
    return join(new String[] {writeTable("table", p.table)});
  }

  @Override
  public Dockable loadPanelFromJson(JSONObject obj)
  {
    if (!FeatureFlags.isTradingEnabled()) return null;
    return new TradeHistoryPanel(readJsonColumns(obj.obj("table"), ServiceHome.getExecutionColumns()));
  }
}
