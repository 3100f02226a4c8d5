/*
 * Pairs a row key with optional JavaFX background and foreground colors and keeps a CSS style
 * string built from them; each color setter and fromJSON rebuild the string, and only the
 * background contributes to it.
 */
package com.melsanex.platform.databean;

import java.util.List;

import javafx.scene.paint.Color;

import org.json.JSONObject;

import app.ui.fonts.UIUtil;
import com.melsanex.common.CollectionUtil;

import app.util.JsonPersistable;
import app.util.JsonText;

public class RowFormat implements JsonText, JsonPersistable
{
  /**
   * style stays null after this constructor until a color setter runs.
   */
  public RowFormat(String key) { this.key=key; }
  public RowFormat(JSONObject jo) { fromJSON(jo); }
  
  @Override
  public List getNVPs()
  {
    return CollectionUtil.asList(
      nvpString("key",key),
      nvp("bg",background),
      nvp("fg",foreground));
  }
  
  @Override
  public void fromJSON(JSONObject jo)
  {
    key = jo.str("key");
    background = jo.getColorFX("bg");
    foreground = jo.getColorFX("fg");
    updateStyle();
  }

  public String getKey() { return key; }
  public Color getBackground() { return background; }
  public void setBackground(Color brush) { background = brush; updateStyle(); }
  public Color getForeground() { return foreground; }
  public void setForeground(Color brush) { foreground = brush; updateStyle(); }
  public String getStyle() { return style; }
  
  private void updateStyle()
  {
    style = "";
    // With no background the style is the empty string; otherwise it is one -fx-background-color
    // rule built by UIUtil.toCssRgb.
    if (background != null) style += "-fx-background-color: "+UIUtil.toCssRgb(background)+"; ";
  }
  
  @Override
  public RowFormat clone()
  {
    try { return (RowFormat)super.clone(); } catch (Exception e) { return null; }
  }

  private String key;
  private Color background;
  private Color foreground;
  private String style;
}
