package app.chart2;

import java.util.List;

import app.selsarix.StudyWrapper2;

import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.ValueType;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

/**
 * A named value that can be read from a graph and watched by alerts: a quote field of the graph's
 * instrument (last price, day high...) or, in subclasses, a bar input or a study output.
 */
public class ValueSource
{
  private AlertInput alertInput;
  protected String key;
  private boolean enabled = true;

  protected ValueSource() {}

  public ValueSource(AlertInput input)
  {
    this.alertInput = input;
    this.key = input.name();
  }

  public AlertInput getAlertInput() { return alertInput; }
  public String getKey() { return key; }
  /** The input an alert on the value watches (its key). */
  public String getSource() { return key; }
  public String getName() { return BarSizeUtil.getString(key); }
  public String getInputName() { return key; }
  /** Lists show the value by its name. */
  @Override
  public String toString() { return getName(); }
  public Object getOwner() { return null; }
  public ValueType getValueType() { return ValueType.DOUBLE; }
  public MWInstrument getInstrument() { return null; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }

  /** The study the value comes from, or null. */
  public StudyWrapper2 getStudyWrapper(Graph g) { return null; }

  /** Forgets cached values, after the bars changed. */
  public void reset() {}

  /** The value now: the quote field of the graph's instrument; in replay, the played tick's for the last, bid and ask (none before the first). */
  public Object getValue(Graph g)
  {
    if (alertInput == null || g == null) return null;
    if (g.isReplaying() && (alertInput == AlertInput.LAST_PRICE || alertInput == AlertInput.BID_PRICE || alertInput == AlertInput.ASK_PRICE)) {
      Tick2 tick = g.getBarSeries().getCurrentTick();
      if (tick == null) return null;
      float q = alertInput == AlertInput.BID_PRICE ? tick.getBidPrice() : alertInput == AlertInput.ASK_PRICE ? tick.getAskPrice() : 0;
      return (double)(q > 0 ? q : tick.getPrice());
    }
    Ticker t = g.getTicker();
    if (t == null) return null;
    switch (alertInput) {
      case ASK_PRICE: return (double)t.getAskPrice();
      case BID_PRICE: return (double)t.getBidPrice();
      case LAST_PRICE: return (double)t.getLastPrice();
      case DAY_OPEN: return (double)t.getOpen();
      case DAY_HIGH: return (double)t.getHigh();
      case DAY_LOW: return (double)t.getLow();
      case DAY_CLOSE: return (double)t.getPreviousClose();
      default: return null;
    }
  }

  public Object getCurrent(Graph g) { return getValue(g); }

  /** The value at a bar; quote fields have only their current value. */
  public Object getValueAt(Graph g, int index)
  {
    SeriesPlayer sp = g == null ? null : g.getBarSeries();
    if (sp != null && index == sp.getLoadedBars() - 1) return getValue(g);
    return null;
  }

  /** The bar input's value of a bar. */
  protected static Double valueOf(Bar b, BarInput input)
  {
    if (b == null) return null;
    switch (input) {
      case OPEN: return (double)b.getOpen();
      case HIGH: return (double)b.getHigh();
      case LOW: return (double)b.getLow();
      case CLOSE: return (double)b.getClose();
      case MIDPOINT: return (b.getHigh() + b.getLow()) / 2.0;
      case TP: return (b.getHigh() + b.getLow() + b.getClose()) / 3.0;
      case WP: return (b.getHigh() + b.getLow() + 2.0 * b.getClose()) / 4.0;
      case WAP: return (b.getOpen() + b.getHigh() + b.getLow() + b.getClose()) / 4.0;
      case TR: return (double)(b.getHigh() - b.getLow());
      case VOLUME: return (double)b.getVolume();
      default: return null;
    }
  }

  protected static Bar barAt(List<Bar> bars, int index)
  {
    return bars == null || index < 0 || index >= bars.size() ? null : bars.get(index);
  }
}
