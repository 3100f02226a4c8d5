package edits;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.melsanex.platform.ui.draw.Undo.UndoState;

/** A change recorded as an UndoState (its target before and after the change): undo and redo put either back. */
public class StateEdit extends AbstractUndoableEdit
{
  private final UndoState state;

  public StateEdit(UndoState state) { this.state = state; }

  @Override
  public void undo() throws CannotUndoException
  {
    super.undo();
    state.undo();
  }

  @Override
  public void redo() throws CannotRedoException
  {
    super.redo();
    state.redo();
  }
}
