/*
 * Saves and restores the three column layouts of a PositionsPanel for the dock layout store, as
 * XML children or JSON objects named open, closed and summary. Both readers return null when
 * trading is disabled, so no positions panel is recreated. Otherwise each stored column set is
 * read together with a ServiceHome column list and passed to the panel constructor.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.service.ServiceHome;

import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

class PositionsPanelFactory implements PanelFactory {

  @Override
  public Dockable readXml(Element el) {
    if (!FeatureFlags.isTradingEnabled()) return null;
    // The panel's settings sit under a positionsPanel child element, which holds one child per
    // table.
    el = XmlUtil.getChildElement("positionsPanel", el);
    var openEl = XmlUtil.getChildElement("open", el);
    var closedEl = XmlUtil.getChildElement("closed", el);
    var summaryEl = XmlUtil.getChildElement("summary", el);

    return new PositionsPanel(
      readColumns(openEl, ServiceHome.getPositionColumns()),
      readColumns(closedEl, ServiceHome.getClosedTradeColumns()),
      readColumns(summaryEl, ServiceHome.getPortfolioColumns())
    );
  }
  
  @Override
  public String writeXml(Dockable dockable) {
    var panel = (PositionsPanel)dockable;
    // In the single-table layout getClosedTable and getSummaryTable return null, so those two
    // entries are written from a null table.
    return toXml(new String[] {
        writeColumns("open", panel.getOpenTable()),
        writeColumns("closed", panel.getClosedTable()),
        writeColumns("summary", panel.getSummaryTable())
    });
  }

  @Override
  public Dockable readJson(JSONObject json) {
    if (!FeatureFlags.isTradingEnabled()) return null;
    return new PositionsPanel(
      readColumns(json.obj("open"), ServiceHome.getPositionColumns()),
      readColumns(json.obj("closed"), ServiceHome.getClosedTradeColumns()),
      readColumns(json.obj("summary"), ServiceHome.getPortfolioColumns())
    );
  }
}
