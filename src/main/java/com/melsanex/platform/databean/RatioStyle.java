/*
 * Describes how a set of ratio lines is drawn: extension left and right, fill and its alpha, price
 * display, origin, label alignment, line and label colors, dash and width, and outline style. Fill
 * alpha and line color can stay tied to the active ChartTheme: a null alpha or a preset color code
 * is resolved against the current theme each time it is read. Setters for dash and width drop a
 * cached Stroke that getStroke rebuilds on demand. getNVPs and fromJSON write and read the same
 * keys with fallbacks equal to the field initializers.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.themes.ChartTheme;

import app.ui.fonts.UIUtil;

import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

import org.json.JSONObject;

import app.util.JsonPersistable;
import app.util.JsonText;

public class RatioStyle implements JsonText,JsonPersistable
{  
  public RatioStyle(JSONObject jo) { fromJSON(jo); }
  public RatioStyle() {}
  public RatioStyle(String name) { this.name = name; }

  public boolean isDefault() { return defaultStyle; }
  public void setDefault(boolean d) { defaultStyle=d; }
  
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public boolean isExtendRight() { return extendRight; }
  public void setExtendRight(boolean extendRight) { this.extendRight=extendRight; }
  
  public boolean isExtendLeft() { return extendLeft; }
  public void setExtendLeft(boolean extendLeft) { this.extendLeft=extendLeft; }
  
  public boolean isFill() { return fill; }
  public void setFill(boolean fill) { this.fill=fill; }
  
  public boolean isShowPrice() { return showPrice; }
  public void setShowPrice(boolean showPrice) { this.showPrice=showPrice; }
  
  /**
   * A null fillAlpha means the theme default: 40 on a dark theme, 25 on a light one or when no
   * theme is set.
   */
  public int getFillAlpha() { 
	  if (fillAlpha==null) { 
		  if(ChartTheme.getTheme()==null) return 25;
		  if(ChartTheme.getTheme().isDark()) return 40;
		  return 25;
		  
	  }
	  return fillAlpha; 
  }
  /**
   * Storing the current theme's default as null keeps the style following the theme, e.g. on a
   * dark theme setFillAlpha(40) stores null and a later switch to a light theme reads 25, while
   * setFillAlpha(60) is kept as 60 under any theme.
   */
  public void setFillAlpha(Integer fillAlpha) { 
	  if (fillAlpha==null) {
		  this.fillAlpha = null;
		  return;
	  }
	  if(ChartTheme.getTheme()!=null) {
		  if(ChartTheme.getTheme().isDark() && fillAlpha==40) {
			  this.fillAlpha = null;
			  return;
		  }
		  if(!ChartTheme.getTheme().isDark() && fillAlpha==25) {
			  this.fillAlpha = null;
			  return;
		  }
	  }
	  this.fillAlpha = fillAlpha;
  }
  public boolean isFillAlphaDefault() {
	  return fillAlpha==null;
  }

  
  public Enums.RatioOrigin getOrigin() { return origin; }
  public void setOrigin(Enums.RatioOrigin origin) { this.origin=origin; }
  
  public boolean isAltColors() { return altColors; }
  public void setAltColors(boolean altColors) { this.altColors=altColors; }
  
  public Enums.Align getLabelAlign() { return labelAlign; }
  public void setLabelAlign(Enums.Align align) { labelAlign=align; }

  public Enums.OutlineStyle getOutlineStyle() { return outlineStyle; }
  public void setOutlineStyle(Enums.OutlineStyle style) { outlineStyle=style; }
  
  /**
   * A preset code from 1 to 4 resolves against the current theme and is also written into
   * lineColor, so a theme change recolors preset lines; any other code uses the stored lineColor,
   * and a null lineColor falls back to the theme's LINE color without storing it.
   */
  public Color getLineColor() 
  {
	if (presetColor > 0) 
	{
	  switch(presetColor)
	  {
	   case BLUE: return lineColor = ChartTheme.getTheme().RATIO_BLUE; 
	   case GREEN: return lineColor = ChartTheme.getTheme().RATIO_GREEN; 
	   case RED: return lineColor = ChartTheme.getTheme().RATIO_RED; 
	   case YELLOW: return lineColor = ChartTheme.getTheme().RATIO_YELLOW; 
	  }
	}
	if (lineColor==null) return ChartTheme.getTheme().LINE;
    return lineColor; 
  }
  
  public void setLineColor(Color color) 
  {
	// Records a preset when the color equals one of the current theme's four ratio colors, e.g.
	// passing RATIO_RED sets presetColor to RED (2), so the line later follows another theme's
	// red; any other color clears the preset to 0.
	if (CollectionUtil.isEqual(color,ChartTheme.getTheme().RATIO_BLUE)) presetColor=BLUE;
	else if (CollectionUtil.isEqual(color,ChartTheme.getTheme().RATIO_GREEN)) presetColor=GREEN;
	else if (CollectionUtil.isEqual(color,ChartTheme.getTheme().RATIO_RED)) presetColor=RED;
	else if (CollectionUtil.isEqual(color,ChartTheme.getTheme().RATIO_YELLOW)) presetColor=YELLOW;
	else presetColor = 0;
	lineColor=color; 
  }

  public Color getLabelColor() { return labelColor; }
  public void setLabelColor(Color c) { labelColor=c; }

  public void setPresetColor(int c) { presetColor=c; }
  public int getPresetColor() { return presetColor; }

  public float[] getLineDash() { return dash; }
  /**
   * Setting dash or width drops the cached stroke so getStroke rebuilds it with the new values.
   */
  public void setLineDash(float[] dash) { this.dash = dash; stroke = null; }
  
  public float getLineWidth() { return lineWidth; }
  public void setLineWidth(float width) { lineWidth=width; stroke = null; }
 
  public Stroke getStroke()
  {
    // Built lazily from lineWidth and dash and reused until one of them is set again.
    if (stroke==null) stroke = UIUtil.createDashedStroke(lineWidth, dash);
    return stroke;
  }
  @Override
  public String toString() { return name; }
  
  @Override
  public boolean equals(Object o)
  {
    // stroke is not compared because it is derived from lineWidth and dash.
    if (o == null || !(o instanceof RatioStyle)) return false;
    RatioStyle b = (RatioStyle)o;
    if (!CollectionUtil.isEqual(name, b.name)) return false;
    if (defaultStyle != b.defaultStyle) return false;
    if (extendRight != b.extendRight) return false;
    if (extendLeft != b.extendLeft) return false;
    if (fill != b.fill) return false;
    if (showPrice != b.showPrice) return false;
    if (altColors != b.altColors) return false;
    if (origin != b.origin) return false;
    if (labelAlign != b.labelAlign) return false;
    
    if (!CollectionUtil.isEqual(fillAlpha, b.fillAlpha)) return false;
    if (!CollectionUtil.isEqual(lineColor, b.lineColor)) return false;
    if (!CollectionUtil.isEqual(labelColor, b.labelColor)) return false;
    if (!CollectionUtil.isEqual(dash, b.dash)) return false;
    if (lineWidth != b.lineWidth) return false;
    if (outlineStyle != b.outlineStyle) return false;
    return true;
  }

  @Override
  public List getNVPs()
  {
    // Where an entry passes a third value it equals the field's initial value, e.g. width 0.75f
    // and origin END, and fromJSON reads the same keys with the same fallbacks.
    return CollectionUtil.asList(nvpString("name",name),
      nvp("default",defaultStyle,false),
      nvp("extendRight",extendRight,false),
      nvp("extendLeft",extendLeft,false),
      nvp("fill",fill,true),
      nvp("showPrice",showPrice,true),
      nvp("fillAlpha",fillAlpha),
      nvp("origin",origin,Enums.RatioOrigin.END),
      nvp("labelAlign",labelAlign,Enums.Align.RIGHT),
      nvp("altColors",altColors,true),
      nvp("lineColor",lineColor),
      nvp("labelColor",labelColor),
      nvp("presetColor",presetColor,0),
      nvp("dash",dash),
      nvp("width",lineWidth,0.75f),
      nvp("outline",outlineStyle));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    defaultStyle = jo.is("default", false);
    extendRight = jo.is("extendRight", false);
    extendLeft = jo.is("extendLeft", false);
    fill = jo.is("fill", true);
    showPrice = jo.is("showPrice", true);
    fillAlpha = jo.getInteger("fillAlpha");
    // valueOf throws on a missing or unknown name; the catch leaves origin, and likewise
    // labelAlign and outlineStyle, at their prior values, which for a new object are END, RIGHT
    // and null.
    try {origin = Enums.RatioOrigin.valueOf(jo.str("origin"));} catch (Exception e) {}
    try {labelAlign = Enums.Align.valueOf(jo.str("labelAlign"));} catch (Exception e) {}
    altColors = jo.is("altColors", true);
    lineColor = jo.getColor("lineColor");
    labelColor = jo.getColor("labelColor");
    presetColor = jo.getInt("presetColor",0);
    dash = jo.getDash("dash");
    lineWidth = jo.getFloat("width", 0.75f);
    try {outlineStyle = Enums.OutlineStyle.valueOf(jo.str("outline"));} catch (Exception e) {}
  }
    
  @Override
  public RatioStyle clone()
  {
    // Object.clone is shallow, so the copy shares the dash array and any cached stroke;
    // setLineDash replaces the array rather than changing it in place.
    try { return (RatioStyle)super.clone();}
    catch (Exception e) { return null; }
  }
 
  private boolean defaultStyle=false;
  private boolean 
    extendRight=false,
    extendLeft=false,
    fill=true,
    showPrice=true,
    altColors=true;
  /**
   * null stands for the theme-dependent default worked out in getFillAlpha.
   */
  private Integer fillAlpha=null;
  private Enums.RatioOrigin origin=Enums.RatioOrigin.END;
  private Enums.Align labelAlign=Enums.Align.RIGHT;
  private Color lineColor=null; 
  private Color labelColor=null; 
  /**
   * 0 means no preset; otherwise one of the BLUE, RED, GREEN or YELLOW codes declared below.
   */
  private int presetColor=0;
  /**
   * Dash pattern and width are the inputs to UIUtil.createDashedStroke for the cached stroke.
   */
  private float[] dash={4.0f, 2.0f};  
  private float lineWidth=0.75f;
  private Stroke stroke=null;
  private Enums.OutlineStyle outlineStyle;
 
  private String name;
  
  public static final int BLUE=1;
  public static final int RED=2;
  public static final int GREEN=3;
  public static final int YELLOW=4;
}
