/*
 * Holds how one chart label is drawn and converts those settings to and from JSON, with a reader
 * for an older XML form and a copy constructor. The getters give the effective state: the default
 * font or colour applies when its flag is set or no value is stored, and a background shows only
 * when a colour is set. fromJSON resets most fields from the object, falling back to defaults such
 * as 14 for the period. fromXML changes only what its element supplies. getSupport returns a check
 * that allows the trading labels only for instruments ServiceHome reports as tradable.
 */
package app.config;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.ui.fonts.UIUtil;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.databean.MWInstrument;

/**
 * How one chart label is shown: what it shows (P&L, position, bar countdown, a button...), its
 * prefix text, corner of the chart, font, colours and outline, and for some kinds an account or
 * a period.
 */
public class ChartLabelSetting implements JsonText
{
  /** The frame drawn around the label's text. */
  public enum OutlineStyle { NONE, RECTANGLE, ROUNDED }

  /** Whether a label kind can be shown for an instrument. */
  public interface Support
  {
    /**
     * Returns false for a null instrument in the check getSupport builds.
     */
    boolean isSupported(MWInstrument instrument);
  }

  /**
   * These initial values are the defaults a label has before any setter or reader runs.
   */
  private Enums.ChartLabel label = Enums.ChartLabel.PNL;
  private String text = "";
  private Location location = Location.TOP_LEFT;
  /**
   * A null font means the default font is used, whatever useDefaultFont says.
   */
  private Font font;
  /**
   * background is kept in step with backgroundColor by setBackground and by both readers, so it is
   * true only when a colour was given.
   */
  private boolean useDefaultFont = true, useDefaultColor = true, background = false, enabled = true;
  private Color textColor, backgroundColor, borderColor, shadowColor;
  private OutlineStyle outlineStyle = OutlineStyle.NONE;
  private String accountId;
  /**
   * The period is 14 unless it is set; setPeriod and fromJSON keep the same default.
   */
  private int period = 14;

  public ChartLabelSetting(Enums.ChartLabel label) { if (label != null) this.label = label; }

  public ChartLabelSetting(JSONObject json) { fromJSON(json); }

  public ChartLabelSetting(Element e) { fromXML(e); }

  /**
   * Field-by-field copy; the Font and Color references are shared, which is enough because AWT
   * fonts and colours are immutable.
   */
  public ChartLabelSetting(ChartLabelSetting o)
  {
    label = o.label; text = o.text; location = o.location; font = o.font; useDefaultFont = o.useDefaultFont;
    useDefaultColor = o.useDefaultColor; background = o.background; enabled = o.enabled; textColor = o.textColor;
    backgroundColor = o.backgroundColor; borderColor = o.borderColor; shadowColor = o.shadowColor;
    outlineStyle = o.outlineStyle; accountId = o.accountId; period = o.period;
  }

  public Enums.ChartLabel getLabel() { return label; }
  public Enums.ChartLabel getType() { return label; }
  public void setLabel(Enums.ChartLabel l) { if (l != null) label = l; }
  /**
   * Callers get an empty string rather than null, since fromJSON and fromXML may store null text.
   */
  public String getText() { return text == null ? "" : text; }
  public void setText(String s) { text = s; }
  public Location getLocation() { return location; }
  public void setLocation(Location l) { if (l != null) location = l; }
  public Font getFont() { return font; }
  public void setFont(Font f) { font = f; }
  /**
   * Reports the default font when no font is stored, even if the flag was cleared.
   */
  public boolean isUseDefaultFont() { return useDefaultFont || font == null; }
  public void setUseDefaultFont(boolean b) { useDefaultFont = b; }
  /**
   * Same rule as the font: without a text colour the default colour applies.
   */
  public boolean isUseDefaultColor() { return useDefaultColor || textColor == null; }
  public void setUseDefaultColor(boolean b) { useDefaultColor = b; }
  public Color getTextColor() { return textColor; }
  public void setTextColor(Color c) { textColor = c; }
  /**
   * Both the flag and a colour are needed for a background to be drawn.
   */
  public boolean hasBackground() { return background && backgroundColor != null; }
  public Color getBackground() { return backgroundColor; }
  /**
   * Setting null clears the flag as well as the colour, so a label loses its background by passing
   * null.
   */
  public void setBackground(Color c) { backgroundColor = c; background = c != null; }
  public Color getBorderColor() { return borderColor; }
  public void setBorderColor(Color c) { borderColor = c; }
  public Color getShadowColor() { return shadowColor; }
  public void setShadowColor(Color c) { shadowColor = c; }
  public OutlineStyle getOutlineStyle() { return outlineStyle; }
  public void setOutlineStyle(OutlineStyle s) { if (s != null) outlineStyle = s; }
  public String getAccountId() { return accountId; }
  public void setAccountId(String s) { accountId = s; }
  public int getPeriod() { return period; }
  /**
   * Zero and negative periods are ignored and the previous value stays.
   */
  public void setPeriod(int p) { if (p > 0) period = p; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }

  /** Account labels need an account to trade the instrument; the others show for any instrument. */
  public Support getSupport()
  {
    // The lambda reads the label field when it runs, not when getSupport is called, so a later
    // setLabel changes the answer of a check already handed out.
    return instrument -> {
      if (instrument == null) return false;
      switch (label) {
        // Only these four kinds depend on the instrument being tradable; for example a POSITION
        // label on an instrument no service trades is not supported.
        case BUY_BUTTON: case SELL_BUTTON: case PNL: case POSITION: return com.melsanex.platform.service.ServiceHome.isTradable(instrument);
        default: return true;
      }
    };
  }

  public String toJSON()
  {
    List l = new ArrayList();
    l.add(nvp("label", label.name()));
    l.add(nvp("text", text));
    l.add(nvp("location", location.name()));
    if (font != null) l.add(nvp("font", font));
    // Flags and the period are passed with the same default that fromJSON falls back to when the
    // key is missing.
    l.add(nvp("useDefaultFont", useDefaultFont, true));
    l.add(nvp("useDefaultColor", useDefaultColor, true));
    if (textColor != null) l.add(nvp("textColor", textColor));
    // The background colour is written under the key "background", which fromJSON reads back.
    if (backgroundColor != null) l.add(nvp("background", backgroundColor));
    if (borderColor != null) l.add(nvp("borderColor", borderColor));
    if (shadowColor != null) l.add(nvp("shadowColor", shadowColor));
    l.add(nvp("outline", outlineStyle.name()));
    l.add(nvp("accountId", accountId));
    l.add(nvp("period", period, 14));
    l.add(nvp("enabled", enabled, true));
    return JsonText.joinPairs(l);
  }

  public void fromJSON(JSONObject json)
  {
    // Enum names are read with valueOf, so an unknown name throws IllegalArgumentException instead
    // of keeping the old value.
    if (json.has("label")) label = Enums.ChartLabel.valueOf(json.str("label"));
    text = json.str("text");
    if (json.has("location")) location = Location.valueOf(json.str("location"));
    // A missing font clears any font set before, so reading into an existing object does not keep
    // stale values; the colours below follow the same rule.
    font = json.has("font") ? json.getFont("font") : null;
    useDefaultFont = json.is("useDefaultFont", true);
    useDefaultColor = json.is("useDefaultColor", true);
    textColor = json.has("textColor") ? json.getColor("textColor") : null;
    backgroundColor = json.has("background") ? json.getColor("background") : null;
    // The background flag is not stored in JSON; it follows from whether a colour was read.
    background = backgroundColor != null;
    borderColor = json.has("borderColor") ? json.getColor("borderColor") : null;
    shadowColor = json.has("shadowColor") ? json.getColor("shadowColor") : null;
    if (json.has("outline")) outlineStyle = OutlineStyle.valueOf(json.str("outline"));
    accountId = json.str("accountId");
    period = json.getInt("period", 14);
    enabled = json.is("enabled", true);
  }

  /** Reads an older XML label: its kind, text and place as attributes, font and colours as child elements. */
  public void fromXML(Element e)
  {
    if (e == null) return;
    String s = e.getAttribute("type");
    // Older elements may name the kind in a "label" attribute instead of "type"; "type" is tried
    // first.
    if (CollectionUtil.isBlank(s)) s = e.getAttribute("label");
    if (!CollectionUtil.isBlank(s)) label = Enums.ChartLabel.valueOf(s);
    text = e.getAttribute("text");
    s = e.getAttribute("location");
    if (!CollectionUtil.isBlank(s)) location = Location.valueOf(s);
    s = e.getAttribute("outline");
    if (!CollectionUtil.isBlank(s)) outlineStyle = OutlineStyle.valueOf(s);
    // A blank account attribute becomes null, not an empty id.
    accountId = CollectionUtil.trimToNull(e.getAttribute("accountId"));
    s = e.getAttribute("period");
    if (!CollectionUtil.isBlank(s)) period = CollectionUtil.parseInt(s);
    Element f = XmlUtil.getChild("font", e);
    // An explicit font or text colour in the XML turns off the matching default flag, so the
    // stored value is used.
    if (f != null) { font = UIUtil.readFont(f); useDefaultFont = false; }
    Element c = XmlUtil.getChild("textColor", e);
    if (c != null) { textColor = CollectionUtil.toColor(c); useDefaultColor = false; }
    c = XmlUtil.getChild("background", e);
    // Goes through setBackground so the background flag is set together with the colour.
    if (c != null) setBackground(CollectionUtil.toColor(c));
  }

  /**
   * Lists show a label setting by its kind's enum name.
   */
  @Override
  public String toString() { return label.name(); }
}
