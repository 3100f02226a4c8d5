package app.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Listeners held through weak references, so a listener that is no longer used elsewhere does not
 * stay alive only because it is registered. Each listener is held once; reads return copies, so a
 * listener may register or remove itself while the list is walked.
 */
public class ListenerList
{
  public synchronized void add(Object listener)
  {
    if (listener == null || contains(listener)) return;
    refs.add(new WeakReference(listener));
  }

  public synchronized void remove(Object listener)
  {
    refs.removeIf(r -> r.get() == null || r.get() == listener);
  }

  public synchronized boolean contains(Object listener)
  {
    for (WeakReference r : refs) if (r.get() == listener) return true;
    return false;
  }

  public synchronized void clear() { refs.clear(); }

  public synchronized boolean isEmpty()
  {
    refs.removeIf(r -> r.get() == null);
    return refs.isEmpty();
  }

  /** The listeners still alive, in the order they were added */
  public synchronized List getListeners()
  {
    List res = new ArrayList();
    for (WeakReference r : refs)
    {
      Object l = r.get();
      if (l != null) res.add(l);
    }
    return res;
  }

  public List getList() { return getListeners(); }

  /** The references themselves; a collected listener's reference gives null */
  public synchronized List<WeakReference> getReferences() { return new ArrayList<>(refs); }

  private final List<WeakReference> refs = new ArrayList<>();
}
