package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;

/** A font with its text color, for labels a study draws. */
public class FontInfo implements Cloneable
{
  private Font font;
  private Color color;
  private Color bgColor;
  private boolean enabled = true;

  public FontInfo(Font font, Color color, Color bgColor, boolean enabled)
  {
    this.font = font;
    this.color = color;
    this.bgColor = bgColor;
    this.enabled = enabled;
  }

  public Font getFont() { return font; }
  public void setFont(Font font) { this.font = font; }
  /** Null for the chart's default text color. */
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  /** The color behind the text; null for none. */
  public Color getBgColor() { return bgColor; }
  public void setBgColor(Color bgColor) { this.bgColor = bgColor; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public FontInfo clone()
  {
    try { return (FontInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
