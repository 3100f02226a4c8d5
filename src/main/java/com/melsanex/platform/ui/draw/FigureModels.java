package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import com.melsanex.platform.ui.draw.Undo.UndoState;

/**
 * The backing model of a drawing area: the ordered drawing beans, their listeners and the undo
 * history of the changes made to them.
 */
public final class FigureModels
{
  private FigureModels() {}

  /** Told of the beans added, removed, selected, shown and hidden in an area model. */
  public interface ModelListener
  {
    void figuresAdded(List ids);
    void figuresRemoved(List ids);
    void figuresSelected(List ids, boolean anchor);
    void figureShown(Object id);
    void figureHidden(Object id);
  }

  /** One stored drawing that can build the figure showing it. */
  public interface FigureModel
  {
    Object getId();
    String getName();
    DataBean getBean();
    Figure createFigure(DrawableArea area);
  }

  /** Wraps a stored bean: the figure is built by the bean itself. */
  static class BeanModel implements FigureModel
  {
    private final DataBean bean;
    BeanModel(DataBean bean) { this.bean = bean; }
    public Object getId() { return bean.getId(); }
    public String getName() { return bean.getDescription(); }
    public DataBean getBean() { return bean; }
    public Figure createFigure(DrawableArea area) { return area instanceof Graph ? bean.createFigure((Graph)area) : null; }
  }

  private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

  /**
   * Ordered store of drawing beans. Changes made between beginBatch and endBatch (or the
   * beginChange and beginUpdate forms) are reported to the listeners once, when the outermost
   * batch ends.
   */
  public static class AreaModel
  {
    private Object id = newId();
    protected List<DataBean> items = new ArrayList<>();
    private BrokerRegistry listeners = new BrokerRegistry();
    private List<UndoState> undoList = new ArrayList<>();
    private List<UndoState> redoList = new ArrayList<>();
    private int batch = 0;
    private List added = new ArrayList(), removed = new ArrayList();

    public static Long newId() { return nextId.incrementAndGet(); }

    public Object getId() { return id; }
    public void setId(Object id) { this.id = id; }

    public void addListener(ModelListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(ModelListener l) { listeners.remove(l); }

    public synchronized List<DataBean> getItems() { return new ArrayList<>(items); }

    /** The stored beans as figure models, in drawing order. */
    public synchronized List getFigures()
    {
      List l = new ArrayList();
      for (DataBean b : items) l.add(new BeanModel(b));
      return l;
    }

    public synchronized FigureModel getFigureModel(Object id)
    {
      DataBean b = find(id);
      return b == null ? null : new BeanModel(b);
    }

    public synchronized DataBean find(Object id)
    {
      if (id == null) return null;
      for (DataBean b : items) if (id.equals(b.getId())) return b;
      return null;
    }

    public synchronized boolean contains(DataBean b)
    {
      return b != null && (items.contains(b) || find(b.getId()) != null);
    }

    /** Gives a bean without an id one, so figures can find it. */
    public void add(DataBean b)
    {
      if (b != null && b.getId() == null) b.setId(String.valueOf(newId()));
    }

    /** Records an undoable change; a new change drops what could be redone. */
    public synchronized void add(UndoState state)
    {
      if (state == null) return;
      undoList.add(state);
      redoList.clear();
    }

    public void addUndo(UndoState state) { add(state); }
    public void pushUndo(UndoState state) { add(state); }
    public void addUndoState(UndoState state) { add(state); }

    public synchronized boolean canUndo() { return !undoList.isEmpty(); }
    public synchronized boolean canRedo() { return !redoList.isEmpty(); }

    public void undo()
    {
      UndoState s;
      synchronized (this) {
        if (undoList.isEmpty()) return;
        s = undoList.remove(undoList.size() - 1);
        redoList.add(s);
      }
      s.undo();
    }

    public void redo()
    {
      UndoState s;
      synchronized (this) {
        if (redoList.isEmpty()) return;
        s = redoList.remove(redoList.size() - 1);
        undoList.add(s);
      }
      s.redo();
    }

    /** Adds the bean (or replaces the stored one with the same id) and reports it. */
    public void store(DataBean b)
    {
      if (b == null) return;
      add(b);
      synchronized (this) {
        DataBean old = find(b.getId());
        if (old == null) items.add(b);
        else if (old != b) items.set(items.indexOf(old), b);
      }
      changed(added, b.getId());
    }

    public void addItem(DataBean b) { store(b); }
    public void addBean(DataBean b) { store(b); }

    public void addAll(Collection beans)
    {
      beginBatch();
      try {
        for (Object o : beans) store((DataBean)o);
      }
      finally { endBatch(); }
    }

    public void remove(DataBean b)
    {
      if (b == null) return;
      DataBean old;
      synchronized (this) {
        old = items.remove(b) ? b : find(b.getId());
        if (old != null) items.remove(old);
      }
      if (old != null) changed(removed, old.getId());
    }

    public void remove(FigureModel fm)
    {
      if (fm != null) remove(fm.getBean());
    }

    public void removeBean(DataBean b) { remove(b); }

    public void clear()
    {
      List<DataBean> l;
      synchronized (this) { l = new ArrayList<>(items); }
      beginBatch();
      try {
        for (DataBean b : l) remove(b);
      }
      finally { endBatch(); }
    }

    public void bringToFront(DataBean b)
    {
      synchronized (this) {
        if (!items.remove(b)) return;
        items.add(b);
      }
      for (ModelListener l : (List<ModelListener>)listeners.getAll()) l.figureShown(b.getId());
    }

    public void sendToBack(DataBean b)
    {
      synchronized (this) {
        if (!items.remove(b)) return;
        items.add(0, b);
      }
      for (ModelListener l : (List<ModelListener>)listeners.getAll()) l.figureHidden(b.getId());
    }

    /** Tells the listeners that these beans changed and their figures must reload. */
    public void select(List ids)
    {
      if (ids == null || ids.isEmpty()) return;
      for (ModelListener l : (List<ModelListener>)listeners.getAll()) l.figuresSelected(new ArrayList(ids), false);
    }

    public synchronized void beginBatch() { batch++; }

    public void endBatch()
    {
      List a, r;
      synchronized (this) {
        if (batch > 0) batch--;
        if (batch > 0) return;
        a = added; r = removed;
        added = new ArrayList(); removed = new ArrayList();
      }
      fire(a, r);
    }

    public void beginChange() { beginBatch(); }
    public void endChange() { endBatch(); }
    public void beginUpdate() { beginBatch(); }
    public void endUpdate() { endBatch(); }
    public void begin() { beginBatch(); }
    public void end() { endBatch(); }

    public synchronized boolean isBatching() { return batch > 0; }

    private void changed(List list, Object id)
    {
      synchronized (this) {
        if (batch > 0) {
          if (!list.contains(id)) list.add(id);
          return;
        }
      }
      List l = new ArrayList(1);
      l.add(id);
      if (list == added) fire(l, null);
      else fire(null, l);
    }

    private void fire(List a, List r)
    {
      for (ModelListener l : (List<ModelListener>)listeners.getAll()) {
        if (r != null && !r.isEmpty()) l.figuresRemoved(r);
        if (a != null && !a.isEmpty()) l.figuresAdded(a);
      }
    }
  }
}
