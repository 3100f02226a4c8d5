package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Small helpers shared by the drawing code: the listener and figure registry and the destroyable
 * contract of drawing areas.
 */
public final class Support
{
  private Support() {}

  /** An object that releases its figures, listeners and canvas in destroy(). */
  public interface Destroyable extends app.util.Destroyable {}

  /**
   * An ordered registry of listeners, figures, accounts or orders. It is safe to change while
   * another thread walks it: every walk goes over a snapshot, and the list getters return copies.
   */
  public static class BrokerRegistry extends CopyOnWriteArrayList
  {
    public BrokerRegistry() {}

    /** Inserts the object at the index, so it is drawn or notified before the later ones. */
    public void insert(int index, Object o)
    {
      add(index, o);
    }

    public List getAll() { return new ArrayList(this); }
    public List list() { return getAll(); }
    public List getListeners() { return getAll(); }
    public List getAccounts() { return getAll(); }
    public List getOrders() { return getAll(); }

    /** Replaces the whole content in one step. */
    public synchronized void setAll(List l)
    {
      clear();
      if (l != null) addAll(l);
    }

    public synchronized void addOrder(Object order)
    {
      if (order != null && !contains(order)) add(order);
    }

    public void removeOrder(Object order)
    {
      remove(order);
    }

    /** Replaces the entry equal to the order (the same order in a newer state), or adds it. */
    public synchronized void updateOrder(Object order)
    {
      if (order == null) return;
      int i = indexOf(order);
      if (i < 0) add(order);
      else set(i, order);
    }
  }
}
