package edits;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import model.ComponentConfig;

/**
 * An undoable change of one chart component: the component's saved state (JSON) is taken when the
 * edit is made, before the change; undo puts it back, keeping the changed state for redo.
 */
public class ComponentEdit extends AbstractUndoableEdit
{
  private final ComponentConfig config;
  private final String before;
  private String after;

  /** undoSupport: where the edit will be added (kept by the caller). */
  public ComponentEdit(ComponentConfig config, Object undoSupport)
  {
    this.config = config;
    this.before = config == null ? null : config.toJSONString();
  }

  public ComponentConfig getConfig() { return config; }

  /** True while the component is as it was when the edit was made. */
  public boolean isUnchanged() { return config == null || java.util.Objects.equals(before, config.toJSONString()); }

  @Override
  public void undo() throws CannotUndoException
  {
    super.undo();
    if (config == null || before == null) return;
    after = config.toJSONString();
    config.fromJSONString(before);
  }

  @Override
  public void redo() throws CannotRedoException
  {
    super.redo();
    if (config != null && after != null) config.fromJSONString(after);
  }

  @Override
  public String getPresentationName() { return config == null ? "" : String.valueOf(config.getId()); }
}
