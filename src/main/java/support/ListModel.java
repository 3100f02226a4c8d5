package support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ordered list of a chart's parts (graphs, markers, listeners) that may be read while another
 * thread changes it: iterating getItems never fails on a concurrent change.
 */
public class ListModel
{
  private final List items = new CopyOnWriteArrayList();

  /** The items in order; the list is live and safe to iterate while it changes. */
  public List getItems() { return items; }

  public void add(Object o) { items.add(o); }
  public void insert(int index, Object o) { items.add(Math.max(0, Math.min(index, items.size())), o); }
  public boolean remove(Object o) { return items.remove(o); }
  public boolean contains(Object o) { return items.contains(o); }
  public int indexOf(Object o) { return items.indexOf(o); }
  public Object get(int index) { return items.get(index); }
  public int size() { return items.size(); }
  public boolean isEmpty() { return items.isEmpty(); }
  public void clear() { items.clear(); }

  /** Replaces the items with the given ones, in their order. */
  public void setAll(Collection c)
  {
    List l = c == null ? new ArrayList() : new ArrayList(c);
    items.clear();
    items.addAll(l);
  }

  public void replaceAll(Collection c) { setAll(c); }
}
