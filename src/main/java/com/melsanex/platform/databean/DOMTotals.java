package com.melsanex.platform.databean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The bid and ask size totals of a depth of market ladder. The owner sets both and then fires one
 * update, which the totals bar shows.
 */
public class DOMTotals
{
  public DOMTotals(Object owner) { this.owner = owner; }

  public Object getOwner() { return owner; }
  public float getBidTotal() { return bidTotal; }
  public void setBidTotal(float f) { bidTotal = f; }
  public float getAskTotal() { return askTotal; }
  public void setAskTotal(float f) { askTotal = f; }

  /** Tells the listeners the totals changed. */
  public void fireUpdate() { pcs.firePropertyChange("totals", null, this); }

  public void clear()
  {
    bidTotal = 0;
    askTotal = 0;
    fireUpdate();
  }

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

  public void destroy() { for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) pcs.removePropertyChangeListener(l); }

  private final Object owner;
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private float bidTotal, askTotal;
}
