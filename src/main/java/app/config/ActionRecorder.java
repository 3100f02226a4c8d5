package app.config;

import com.melsanex.platform.ui.draw.Undo.UndoState;

/** Records the guide changes of a graph as undoable steps. */
public interface ActionRecorder
{
  void addGuide(KeyActionHandler guide);
  void removeGuide(KeyActionHandler guide);
  void addUndo(UndoState state);
  void beginChange();
  void endChange();
}
