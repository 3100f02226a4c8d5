/*
 * Holds how one wave degree is drawn and carries it through JSON: getNVPs writes each field under
 * its own key, and fromJSON reads the same keys back, so a saved descriptor rebuilds to the same
 * fields. The setters change single fields afterwards, while the degree is set only by a
 * constructor or fromJSON and is the one field with a getter.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.WaveDegree;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import org.json.JSONObject;

/**
 * How the waves of one Elliott wave degree are drawn: the font and color of their labels and the
 * color (or the label color), width and dash of their lines.
 */
public class DegreeDescriptor implements JsonText, JsonPersistable
{
  public DegreeDescriptor(WaveDegree degree) { this.degree = degree; }

  public DegreeDescriptor(WaveDegree degree, Font font, Color fontColor)
  {
    this(degree);
    this.font = font;
    this.fontColor = fontColor;
  }

  public DegreeDescriptor(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs()
  {
    return CollectionUtil.asList(nvp("degree", degree), nvp("font", font), nvp("fontColor", fontColor), nvp("lineColor", lineColor),
      nvp("lineUseFontColor", lineUseFontColor, false), nvp("lineWidth", lineWidth), nvp("lineDash", lineDash));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    // Enum valueOf throws IllegalArgumentException when the stored name is no WaveDegree constant,
    // so such an entry fails the whole read.
    degree = WaveDegree.valueOf(jo.str("degree"));
    font = jo.getFont("font");
    fontColor = jo.getColor("fontColor");
    lineColor = jo.getColor("lineColor");
    lineUseFontColor = jo.is("lineUseFontColor", false);
    // Falls back to 1, the width the field starts with, so a descriptor read without lineWidth
    // draws like a new one.
    lineWidth = jo.getFloat("lineWidth", 1f);
    lineDash = jo.getDash("lineDash");
  }

  public WaveDegree getDegree() { return degree; }
  public void setFont(Font f) { font = f; }
  public void setFontColor(Color c) { fontColor = c; }
  public void setLineColor(Color c) { lineColor = c; }
  public void setLineUseFontColor(boolean b) { lineUseFontColor = b; }
  public void setLineWidth(float f) { lineWidth = f; }
  public void setLineDash(float[] d) { lineDash = d; }

  private WaveDegree degree;
  private Font font;
  private Color fontColor, lineColor;
  private boolean lineUseFontColor;
  private float lineWidth = 1f;
  private float[] lineDash;
}
