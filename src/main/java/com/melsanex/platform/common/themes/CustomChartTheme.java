/*
 * Holds an editable chart colour theme whose values live in fields inherited from ChartTheme and
 * are read and written through paired getters and setters. A theme is filled from JSON by
 * fromJSON, which the JSON constructor also uses, or from an XML element by readXML. getNVPs turns
 * the current values back into name/value strings using the same keys fromJSON reads. Changing the
 * dark flag or the background also updates derived state: setDark resets default colours and
 * cursors, and setBackground recomputes the background shade. Name and dark changes are announced
 * through notifyProperty.
 */
package com.melsanex.platform.common.themes;

import com.melsanex.common.CollectionUtil;

import java.awt.Color;
import java.util.List;

import com.melsanex.platform.common.xml.XmlUtil;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class CustomChartTheme extends ChartTheme {

  /**
   * Fills the theme at once through fromJSON; the no-argument constructor leaves the fields as
   * ChartTheme initialises them.
   */
  public CustomChartTheme(JSONObject json) { fromJSON(json); }
  public CustomChartTheme() {}

  @Override
  public void setName(String name) { 
    // The ID is kept equal to the name, so renaming a theme also changes its ID before listeners
    // hear of the new name.
    super.setName(name);
    setID(name);
    notifyProperty(this, "name"); 
  }

  public void setDark(boolean dark) { 
    // The flag is stored first, then setDefaultColors and setCursors are called with it, and only
    // then are listeners notified.
    iDark = dark;
    setDefaultColors(iDark);
    setCursors(iDark);
    notifyProperty(this, "dark"); 
  }

  @Override
  public boolean isBuiltIn() { return false; }

  public Color getBackGround() { return BACKGROUND; }
  public void setBackground(Color c) { 
    BACKGROUND = c;
    // The shade moves away from the background: brightened twice on a dark theme, darkened twice
    // on a light one. For example grey (100,100,100) goes via 70 to (49,49,49) when light, and via
    // 142 to (202,202,202) when dark. The branch reads isDark() at call time, so the dark flag
    // should be set before the background.
    if (isDark()) BACKGROUND_SHADE = c.brighter().brighter();
    else BACKGROUND_SHADE = c.darker().darker();
  }
  public Color getAxisLine() { return AXIS_LINE; }
  public void setAxisLine(Color c) { AXIS_LINE = c; }
  public Color getAxisLine2() { return AXIS_LINE2; }
  public void setAxisLine2(Color c) { AXIS_LINE2 = c; }
  public Color getAxisText() { return AXIS_TEXT; }
  public void setAxisText(Color c) { AXIS_TEXT = c; }
  public Color getGridLine() { return GRID_LINE; }
  public void setGridLine(Color c) { GRID_LINE = c; }
  public Color getMajorGridLine() { return MAJOR_GRID_LINE; }
  public void setMajorGridLine(Color c) { MAJOR_GRID_LINE = c; }
  public Color getZoomFill() { return ZOOM_FILL; }
  public void setZoomFill(Color c) { ZOOM_FILL = c; }
  public Color getZoomLine() { return ZOOM_LINE; }
  public void setZoomLine(Color c) { ZOOM_LINE = c; }
  public Color getCrossHair() { return CROSS_HAIR; }
  public void setCrossHair(Color c) { CROSS_HAIR = c; }
  public Color getTextBackground() { return TEXT_BACKGROUND; }
  public void setTextBackground(Color c) { TEXT_BACKGROUND = c; }
  public Color getTextForeground() { return TEXT_FOREGROUND; }
  public void setTextForeground(Color c) { TEXT_FOREGROUND = c; }
  public Color getTextBorder() { return TEXT_BORDER; }
  public void setTextBorder(Color c) { TEXT_BORDER = c; }
  public Color getShapeFill() { return SHAPE_FILL; }
  public void setShapeFill(Color c) { SHAPE_FILL = c; }
  public Color getDOMHistogram() { return DOM_HIST_FILL; }
  /**
   * A null colour is ignored and the current histogram colour is kept, unlike the other setters,
   * which store whatever they are given.
   */
  public void setDOMHistogram(Color c) { if (c == null) return;  DOM_HIST_FILL = c; }
  
  @Override
  public List getNVPs() {
    // Keys and order here match those in fromJSON, so the list carries every value that method
    // reads; the name goes through stringNVP and the rest through nvp.
    String[] arr = { stringNVP("name", getName()), nvp("dark", isDark()), nvp("background", BACKGROUND),
        nvp("axisLine", AXIS_LINE), nvp("axisLine2", AXIS_LINE2), nvp("axisText", AXIS_TEXT),
        nvp("gridLine", GRID_LINE), nvp("majorGridLine", MAJOR_GRID_LINE), nvp("zoomFill", ZOOM_FILL),
        nvp("zoomLine", ZOOM_LINE), nvp("crossHair", CROSS_HAIR), nvp("textBg", TEXT_BACKGROUND),
        nvp("textFg", TEXT_FOREGROUND), nvp("textBorder", TEXT_BORDER), nvp("shapeFill", SHAPE_FILL), nvp("histogram", DOM_HIST_FILL) };
    return CollectionUtil.toList(arr);
  }

  @Override
  public void fromJSON(JSONObject json) {
    setName(json.str("name"));
    // setDark runs before the colour setters, so setBackground derives its shade from the loaded
    // dark flag and every explicit colour is stored after setDark's setDefaultColors call.
    setDark(json.is("dark"));
    setBackground(json.getColor("background"));
    setAxisLine(json.getColor("axisLine"));
    setAxisLine2(json.getColor("axisLine2"));
    setAxisText(json.getColor("axisText"));
    setGridLine(json.getColor("gridLine"));
    setMajorGridLine(json.getColor("majorGridLine"));
    setZoomFill(json.getColor("zoomFill"));
    setZoomLine(json.getColor("zoomLine"));
    setCrossHair(json.getColor("crossHair"));
    setTextBackground(json.getColor("textBg"));
    setTextForeground(json.getColor("textFg"));
    setTextBorder(json.getColor("textBorder"));
    setShapeFill(json.getColor("shapeFill"));
    setDOMHistogram(json.getColor("histogram"));
  }

  public void readXML(Element el) {
    // Name and dark flag come from attributes and colours from child element text; three tag names
    // differ from the JSON keys: textBackground, textForeground and DOMHistogram instead of
    // textBg, textFg and histogram.
    setName(el.getAttribute("name"));
    setDark(CollectionUtil.parseBoolean(el.getAttribute("dark")));
    setBackground(CollectionUtil.parseColor(XmlUtil.getChildText("background", el)));
    setAxisLine(CollectionUtil.parseColor(XmlUtil.getChildText("axisLine", el)));
    setAxisLine2(CollectionUtil.parseColor(XmlUtil.getChildText("axisLine2", el)));
    setAxisText(CollectionUtil.parseColor(XmlUtil.getChildText("axisText", el)));
    setGridLine(CollectionUtil.parseColor(XmlUtil.getChildText("gridLine", el)));
    setMajorGridLine(CollectionUtil.parseColor(XmlUtil.getChildText("majorGridLine", el)));
    setZoomFill(CollectionUtil.parseColor(XmlUtil.getChildText("zoomFill", el)));
    setZoomLine(CollectionUtil.parseColor(XmlUtil.getChildText("zoomLine", el)));
    setCrossHair(CollectionUtil.parseColor(XmlUtil.getChildText("crossHair", el)));
    setTextBackground(CollectionUtil.parseColor(XmlUtil.getChildText("textBackground", el)));
    setTextForeground(CollectionUtil.parseColor(XmlUtil.getChildText("textForeground", el)));
    setTextBorder(CollectionUtil.parseColor(XmlUtil.getChildText("textBorder", el)));
    setShapeFill(CollectionUtil.parseColor(XmlUtil.getChildText("shapeFill", el)));
    setDOMHistogram(CollectionUtil.parseColor(XmlUtil.getChildText("DOMHistogram", el)));
  }
}
