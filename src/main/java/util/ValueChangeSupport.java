/*
 * Keeps a copy-on-write list of listeners for each key, in a map guarded by this object's lock.
 * fire looks up a key's list under that lock but calls the listeners outside it.
 */
package util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners of named values (study outputs, quote fields) of a source, told when a value changes. */
public class ValueChangeSupport
{
  private final Object source;
  private final Map<String, List<PropertyChangeListener>> listeners = new LinkedHashMap<>();

  public ValueChangeSupport(Object source)
  {
    this.source = source;
  }

  public synchronized void addListener(String key, PropertyChangeListener l)
  {
    listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(l);
  }

  public synchronized void removeListener(String key, PropertyChangeListener l)
  {
    List<PropertyChangeListener> ls = listeners.get(key);
    if (ls == null) return;
    ls.remove(l);
    // An emptied list is dropped, so fire returns early for keys with no listeners.
    if (ls.isEmpty()) listeners.remove(key);
  }

  public synchronized List getListeners(String key)
  {
    List<PropertyChangeListener> ls = listeners.get(key);
    // Returns a copy, so a caller's changes never touch the registered listeners.
    return ls == null ? new ArrayList() : new ArrayList(ls);
  }

  /** Tells the listeners of the key the new value. */
  public void fire(String key, Object oldValue, Object newValue)
  {
    List<PropertyChangeListener> ls;
    // Only the lookup is locked. A listener may add or remove listeners while it runs, and the
    // loop goes on over the list as it was when the loop began.
    synchronized (this) { ls = listeners.get(key); }
    if (ls == null || ls.isEmpty()) return;
    PropertyChangeEvent e = new PropertyChangeEvent(source, key, oldValue, newValue);
    for (PropertyChangeListener l : ls) l.propertyChange(e);
  }
}
