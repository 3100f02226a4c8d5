/*
 * Keeps one running profit-and-loss total over the open positions and publishes it to
 * property-change listeners. The single instance registers itself with PositionDirectory when the
 * class loads. After that, each add, update, close or remove event recomputes the sum from
 * PositionDirectory.getOpen() and fires "pnl" with the old and new totals.
 */
package com.melsanex.platform.databean;

import app.listeners.PositionListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;

/** The P&L of all open positions together, fired as "pnl" when a position changes. */
public class PositionTotal implements PositionListener
{
  /**
   * Instance fields are initialized before this body runs, so pcs already exists when the first
   * event can arrive.
   */
  private PositionTotal() { PositionDirectory.addListener(this); }

  public static PositionTotal getInstance() { return instance; }

  public double getPnl() { return pnl; }

  public String format(String prop)
  {
    if (!"pnl".equals(prop)) return "";
    // Blank when nothing is open, so the view shows empty rather than 0.00. Locale.US keeps a dot
    // as the decimal separator, so 1234.5 becomes "1234.50".
    return PositionDirectory.getOpen().isEmpty() ? "" : String.format(Locale.US, "%.2f", pnl);
  }

  private void update()
  {
    double total = 0;
    // Each position adds its realized and its unrealized P&L. With no open positions the total is
    // 0.
    for (Position p : PositionDirectory.getOpen()) total += p.getPnl() + p.getUnrealizedPnL();
    double old = pnl;
    pnl = total;
    // PropertyChangeSupport sends no event when the boxed old and new totals are equal.
    pcs.firePropertyChange("pnl", old, total);
  }

  @Override public void positionAdded(Position p) { update(); }
  @Override public void positionUpdated(Position p) { update(); }
  @Override public void positionClosed(Position p) { update(); }
  @Override public void positionRemoved(Position p) { update(); }

  public void addPropertyChangeListener(String prop, PropertyChangeListener l) { pcs.addPropertyChangeListener(prop, l); }
  public void removePropertyChangeListener(String prop, PropertyChangeListener l) { pcs.removePropertyChangeListener(prop, l); }

  /**
   * Created during class initialization, which also registers it with PositionDirectory through
   * the constructor.
   */
  private static final PositionTotal instance = new PositionTotal();

  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private double pnl;
}
