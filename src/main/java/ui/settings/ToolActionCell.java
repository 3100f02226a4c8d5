/*
 * List cell that shows an ActionItem's graphic and name, and blanks both on empty rows so a reused
 * cell keeps nothing from its last item.
 */
package ui.settings;

import action.ActionItem;

import com.melsanex.common.ui.fx.ObjectListCell;

class ToolActionCell extends ObjectListCell {
  final ToolGroupDialog owner;
  
  ToolActionCell(ToolGroupDialog owner) {
    this.owner = owner;
  }
  
  public void updateAction(ActionItem ai, boolean empty) {
    super.updateItem(ai, empty);
    if (ai != null && !empty) {
      setGraphic(ai.getGraphic());
      setText(ai.getName());
    } else {
      setGraphic(null);
      setText("");
    }
  }
  @Override
  public void updateItem(Object obj, boolean empty) {
    // Items must be ActionItems; any other object fails this cast.
    updateAction((ActionItem)obj, empty);
  }
}
