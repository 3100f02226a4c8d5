package app.config;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarInput;

/**
 * An instrument drawn over the chart's prices on its own scale: which price of its bars (input),
 * drawn as a line or as bars, in what colour and width, inverted or not, shifted by some bars,
 * and whether it stays where it is (pinned, locked) and shows its symbol.
 */
public class OverlaySettings extends model.ComponentConfig
{
  private BarInput input = BarInput.CLOSE;
  private BarType barType = BarType.LINE;
  private boolean inverted = false, singleValue = true, showLabel = true, pinned = false, locked = false, visible = true;
  private int barOffset = 0;
  private Color color;
  private float lineWidth = 1.5f;

  public OverlaySettings()
  {
  }

  /** The overlay's key among the chart's value sources: its instrument. */
  public String getKey()
  {
    MWInstrument i = getInstrument();
    return i == null ? null : i.getKey();
  }

  public BarInput getInput() { return input; }
  public void setInput(BarInput in) { if (in != null) input = in; }
  /** The kind of value the overlay shows (its input), as value source keys name it. */
  public BarInput getType() { return input; }
  public BarType getBarType() { return barType; }
  public void setBarType(BarType t) { if (t != null) barType = t; }
  public boolean isInverted() { return inverted; }
  public void setInverted(boolean b) { inverted = b; }
  /** One value per bar (a line) rather than whole bars. */
  public boolean isSingleValue() { return singleValue; }
  public void setSingleValue(boolean b) { singleValue = b; }
  public boolean isShowLabel() { return showLabel; }
  public void setShowLabel(boolean b) { showLabel = b; }
  /** A pinned overlay keeps its bars in line with the chart's when dragged (only its scale moves). */
  public boolean isPinned() { return pinned; }
  public void setPinned(boolean b) { pinned = b; }
  public boolean isLocked() { return locked; }
  public void setLocked(boolean b) { locked = b; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean b) { visible = b; }
  /** How many bars the overlay is shifted to the right (negative: to the left). */
  public int getBarOffset() { return barOffset; }
  public void setBarOffset(int n) { barOffset = n; }
  public Color getColor() { return color; }
  public void setColor(Color c) { color = c; }
  public Stroke getThinStroke() { return new BasicStroke(lineWidth); }
  public Stroke getThickStroke() { return new BasicStroke(lineWidth + 1.5f); }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    if (getInstrument() != null) l.add(nvp("instrument", getInstrument().getKey()));
    l.add(nvp("input", input.name()));
    l.add(nvp("barType", barType.name()));
    l.add(nvp("inverted", inverted, false));
    l.add(nvp("singleValue", singleValue, true));
    l.add(nvp("showLabel", showLabel, true));
    l.add(nvp("pinned", pinned, false));
    l.add(nvp("locked", locked, false));
    l.add(nvp("barOffset", barOffset, 0));
    if (color != null) l.add(nvp("color", color));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    if (json.has("instrument")) setInstrument(MWInstrument.getByKey(json.str("instrument")));
    if (json.has("input")) input = BarInput.valueOf(json.str("input"));
    if (json.has("barType")) barType = BarType.valueOf(json.str("barType"));
    inverted = json.is("inverted", false);
    singleValue = json.is("singleValue", true);
    showLabel = json.is("showLabel", true);
    pinned = json.is("pinned", false);
    locked = json.is("locked", false);
    barOffset = json.getInt("barOffset", 0);
    color = json.has("color") ? json.getColor("color") : null;
  }
}
