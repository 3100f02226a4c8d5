/*
 * Restores account panels from saved XML or JSON layout and writes them back. Either load path
 * returns null while trading is disabled, so no panel is created.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

class AccountPanelFactory implements PanelFactory
{
  @Override
  public Dockable loadPanel(Element xml)
  {
    if (!FeatureFlags.isTradingEnabled()) return null;
    // The lookup is narrowed to the "accountPanel" child element before the columns are read from
    // it.
    xml = XmlUtil.getChildElement("accountPanel", xml);
    return new AccountPanel(readColumns(xml, ServiceHome.getAccountColumns()));
  }

  @Override
  public String saveToString(Dockable panel)
  {
    AccountPanel p = (AccountPanel)panel;
    return join(new String[] {writeTable("table", p.table)});
  }

  @Override
  public Dockable loadPanelFromJson(JSONObject obj)
  {
    if (!FeatureFlags.isTradingEnabled()) return null;
    return new AccountPanel(readJsonColumns(obj.obj("table"), ServiceHome.getAccountColumns()));
  }
}
