/*
 * Restores OrdersPanel from a saved XML or JSON layout and saves the column layout of both its
 * tables; both restore paths return null when FeatureFlags.isAvailable() is false.
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.ColumnSet;

import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.service.ServiceHome;

import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

class OrdersPanelFactory implements PanelFactory {
  @Override
  public Dockable createFromXml(Element panelElement) {
    if(!FeatureFlags.isAvailable()) return null;
    Element marketWatchElement = XmlUtil.getChild("ordersPanel", panelElement);
    ColumnSet activeTable = readColumns(marketWatchElement, ServiceHome.getOrderColumns());
    // XML restores only the active table's columns; the filled table always starts with the
    // compact defaults.
    ColumnSet filledTable = new ColumnSet(ServiceHome.getCompactOrderColumns());
    return new OrdersPanel(activeTable, filledTable);
  }

  @Override
  public String saveState(Dockable panel) {
    OrdersPanel ordersPanel = (OrdersPanel)panel;
    // The keys "table" and "filledTable" match the ones createFromJson reads back.
    return joinTables(new String[] {
            writeTable("table", ordersPanel.activeTable),
            writeTable("filledTable", ordersPanel.filledTable)
    });
  }

  @Override
  public Dockable createFromJson(JSONObject json) {
    if(!FeatureFlags.isAvailable()) return null;
    ColumnSet activeTable = readColumnsJson(json.obj("table"), ServiceHome.getOrderColumns());
    ColumnSet filledTable = new ColumnSet(ServiceHome.getCompactOrderColumns());
    // The filled layout is restored only when its key is present; otherwise the compact defaults
    // are kept.
    if(json.has("filledTable")) filledTable = readColumnsJson(json.obj("filledTable"), ServiceHome.getOrderColumns());
    return new OrdersPanel(activeTable, filledTable);
  }
}
