package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Support types of the drawing package.
 */
public final class Support
{
  private Support() {}

  /**
   * An ordered registry of listeners, figures, accounts or orders that may be walked while another
   * thread changes it: each read returns a copy. An element is held at most once.
   */
  public static class BrokerRegistry
  {
    public boolean add(Object o)
    {
      return items.addIfAbsent(o);
    }

    public void insert(int index, Object o)
    {
      if (items.contains(o)) return;
      items.add(Math.max(0, Math.min(index, items.size())), o);
    }

    public boolean remove(Object o)
    {
      return items.remove(o);
    }

    public boolean contains(Object o)
    {
      return items.contains(o);
    }

    public int indexOf(Object o)
    {
      return items.indexOf(o);
    }

    public Object get(int index)
    {
      return items.get(index);
    }

    public int size()
    {
      return items.size();
    }

    public boolean isEmpty()
    {
      return items.isEmpty();
    }

    public void clear()
    {
      items.clear();
    }

    public void setAll(List list)
    {
      items.clear();
      for (Object o : list) items.addIfAbsent(o);
    }

    /**
     * Replaces the equal element in its place, or adds the element at the end.
     */
    public void updateOrder(Object o)
    {
      int i=items.indexOf(o);
      if (i<0) items.add(o);
      else items.set(i, o);
    }

    public List list()
    {
      return new ArrayList(items);
    }

    public List getAll() { return list(); }
    public List getListeners() { return list(); }
    public List getAccounts() { return list(); }
    public List getOrders() { return list(); }

    private final CopyOnWriteArrayList items=new CopyOnWriteArrayList();
  }
}
