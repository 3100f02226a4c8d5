package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of a ticker that is not a quote field but worked out for a custom column or a gauge.
 * LiveTicker makes one when the first subscriber asks for its id, initializes it off the FX thread
 * and destroys it when the last subscriber leaves. A new value is fired as a property change of the
 * ticker under the property's id.
 */
public abstract class TickerStudyProperty
{
  protected TickerStudyProperty(LiveTicker ticker, String id, List<FormatRule> rules)
  {
    this.ticker = ticker;
    this.id = id;
    if (rules != null) this.rules.addAll(rules);
  }

  /** Works out the first value and starts following the ticker. */
  public abstract void initialize();

  public String getId() { return id; }
  public Object getValue() { return value; }

  /** Sets a new value and fires it as the ticker's property. */
  protected void setValue(Object v)
  {
    Object old = value;
    value = v;
    ticker.firePropertyChange(id, old, v);
  }

  /** The value as shown: a number in the instrument's price format, other values as text. */
  public String getFormattedValue()
  {
    if (value == null) return "";
    if (value instanceof Number) return ticker.getInstrument().formatValue(((Number) value).doubleValue());
    return value.toString();
  }

  /** The first rule the value meets, or null. */
  public FormatRule getApplicableRule()
  {
    if (!(value instanceof Number)) return null;
    double v = ((Number) value).doubleValue();
    for (FormatRule r : rules) if (r.matches(v)) return r;
    return null;
  }

  public void destroy() { value = null; }

  protected final LiveTicker ticker;
  private final String id;
  private final List<FormatRule> rules = new ArrayList<>();
  private Object value;
}
