package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A price indicator on the price axis (bid, ask, last, midpoint, high, low...): whether it is shown
 * and whether a line is drawn across the chart at its price, in which color and stroke.
 */
public class IndicatorInfo implements JsonText, JsonPersistable
{
  public IndicatorInfo(String name) { this.name = name; }

  public IndicatorInfo(String name, boolean enabled)
  {
    this(name);
    this.enabled = enabled;
  }

  public IndicatorInfo(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs()
  {
    return CollectionUtil.asList(nvpString("name", name), nvp("enabled", enabled, true), nvp("showLine", showLine, false),
      nvp("lineColor", lineColor), nvp("lineWidth", lineWidth),
      nvp("lineDash", lineDash));
  }


  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    enabled = jo.is("enabled", true);
    showLine = jo.is("showLine", false);
    lineColor = jo.getColor("lineColor");
    lineWidth = jo.getFloat("lineWidth", 1f);
    lineDash = jo.has("lineDash") ? jo.getDash("lineDash") : null;
    stroke = null;
  }

  /** Reads the attributes of an indicator element of an older settings file. */
  public void readXML(Element e)
  {
    if (e.hasAttribute("enabled")) enabled = CollectionUtil.toBoolean(e.getAttribute("enabled"));
    if (e.hasAttribute("showLine")) showLine = CollectionUtil.toBoolean(e.getAttribute("showLine"));
    Element c = com.melsanex.platform.common.xml.XmlUtil.getChild("lineColor", e);
    if (c != null) lineColor = CollectionUtil.toColor(c);
    if (e.hasAttribute("lineWidth")) lineWidth = CollectionUtil.toFloat(e.getAttribute("lineWidth"));
    stroke = null;
  }

  public String getName() { return name; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }
  public boolean isShowLine() { return showLine; }
  public void setShowLine(boolean b) { showLine = b; }
  public Color getLineColor() { return lineColor; }
  public void setLineColor(Color c) { lineColor = c; }

  /** The stroke of the line: its width, dashed when a dash is set. */
  public Stroke getStroke()
  {
    if (stroke == null) {
      stroke = lineDash == null || lineDash.length == 0 ? new BasicStroke(lineWidth)
          : new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, lineDash, 0f);
    }
    return stroke;
  }

  public Stroke getLineStroke() { return getStroke(); }

  private String name;
  private boolean enabled = true, showLine;
  private Color lineColor;
  private float lineWidth = 1f;
  private float[] lineDash;
  private transient Stroke stroke;
}
