package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.List;

import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.databean.DataBean;

/**
 * Undo support for drawings: a state records a bean (or figure) before and after a change and can
 * put either back.
 */
public final class Undo
{
  private Undo() {}

  /**
   * The state of one target before a change, and after it once end() is called. The target is
   * saved as its JSON text, so undo and redo write the saved text back into the same object and
   * tell the model so the figures showing it reload.
   */
  public static class UndoState
  {
    private Object target;
    private Object model;
    private boolean recorded;
    private String before, after;

    public UndoState(Object target)
    {
      this(target, null, false);
    }

    public UndoState(Object target, Object model)
    {
      this(target, model, false);
    }

    /** recorded: true when the model already holds this state, so end() must not add it again. */
    public UndoState(Object target, Object model, boolean recorded)
    {
      this.target = target;
      this.model = model;
      this.recorded = recorded;
      before = save();
    }

    public Object getTarget() { return target; }
    public Object getModel() { return model; }

    /** Records the state after the change. */
    public void end()
    {
      after = save();
    }

    public boolean isChanged()
    {
      return after != null && !after.equals(before);
    }

    public boolean isRecorded() { return recorded; }
    public void setRecorded(boolean recorded) { this.recorded = recorded; }

    public void undo()
    {
      restore(before);
    }

    public void redo()
    {
      restore(after == null ? before : after);
    }

    private MWJsonUtil json()
    {
      Object t = target;
      if (t instanceof Figure) t = ((Figure)t).getModel();
      return t instanceof MWJsonUtil ? (MWJsonUtil)t : null;
    }

    private String save()
    {
      MWJsonUtil j = json();
      return j == null ? null : j.toJSONString();
    }

    private void restore(String text)
    {
      MWJsonUtil j = json();
      if (j == null || text == null) return;
      j.fromJSONString(text);
      Object bean = target instanceof Figure ? ((Figure)target).getModel() : target;
      if (model instanceof FigureModels.AreaModel && bean instanceof DataBean) {
        List ids = new ArrayList(1);
        ids.add(((DataBean)bean).getId());
        ((FigureModels.AreaModel)model).select(ids);
      }
      if (target instanceof Figure) ((Figure)target).refresh();
    }
  }
}
