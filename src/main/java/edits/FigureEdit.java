package edits;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.FigureModels;

/**
 * Drawings added to or deleted from a graph: undo takes the added ones out of the graph's model
 * (or puts the deleted ones back), redo does the change again; the graph follows its model.
 */
public class FigureEdit extends AbstractUndoableEdit
{
  private final FigureModels.AreaModel model;
  private final List<DataBean> beans;
  private final boolean added;

  public FigureEdit(FigureModels.AreaModel model, List<DataBean> beans, boolean added)
  {
    this.model = model;
    this.beans = new ArrayList<>(beans);
    this.added = added;
  }

  @Override
  public void undo() throws CannotUndoException
  {
    super.undo();
    change(!added);
  }

  @Override
  public void redo() throws CannotRedoException
  {
    super.redo();
    change(added);
  }

  private void change(boolean add)
  {
    model.beginBatch();
    try {
      for (DataBean b : beans) if (add) model.store(b); else model.remove(b);
    }
    finally { model.endBatch(); }
  }
}
