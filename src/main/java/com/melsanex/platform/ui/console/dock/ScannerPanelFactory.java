/*
 * Saves and restores the link flag of a ScannerPanel and its selected scan, stored by scan name,
 * as XML attributes or JSON fields. Both readers return null when the scanner feature is off.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.ScanInfo;

import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

class ScannerPanelFactory implements PanelFactory {

  @Override
  public Dockable readXml(Element el) {
    if (!FeatureFlags.isScannerEnabled()) return null;
    var panel = new ScannerPanel();
    el = XmlUtil.getChildElement("scanner", el);
    var linkStr = el.getAttribute("link");
    // DOM getAttribute returns an empty string for a missing attribute, so absent values leave the
    // panel's own defaults in place.
    if (!CollectionUtil.isBlank(linkStr)) panel.setLinked(CollectionUtil.parseBoolean(linkStr));
    var selectedStr = el.getAttribute("selected");
    if (!CollectionUtil.isBlank(selectedStr)) {
      // A name with no matching scan leaves the selection unchanged.
      var scan = ScanInfo.find(CollectionUtil.parseText(selectedStr));
      if (scan != null) panel.setSelectedScan(scan);
    }
    return panel;
  }
  
  @Override
  public String writeXml(Dockable panel) {
    var scannerPanel = (ScannerPanel)panel;
    var scan = scannerPanel.getSelectedScan();
    return toXml(new String[] {
      writeBoolean("link", scannerPanel.isLinked()),
      writeString("selected", scan == null ? null : scan.getName())
    });
  }

  @Override
  public Dockable readJson(JSONObject json) {
    if (!FeatureFlags.isScannerEnabled()) return null;
    var panel = new ScannerPanel();
    panel.setLinked(json.is("link", true));
    var scan = ScanInfo.find(json.str("selected"));
    if (scan != null) panel.setSelectedScan(scan);
    return panel;
  }
}
