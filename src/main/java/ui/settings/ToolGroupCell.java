/*
 * List cell that shows a ToolGroup's graphic and name, and blanks both on empty rows so a reused
 * cell shows no stale group.
 */
package ui.settings;

import com.melsanex.common.ui.fx.ObjectListCell;
import com.melsanex.platform.databean.ToolGroup;

class ToolGroupCell extends ObjectListCell {
  final ToolGroupsPage owner;

  ToolGroupCell(ToolGroupsPage owner) {
    this.owner = owner;
  }

  public void updateGroup(ToolGroup group, boolean empty) {
    super.updateItem(group, empty);
    if (group != null && !empty) {
      setGraphic(group.getGraphic());
      setText(group.getName());
    } else {
      setGraphic(null);
      setText("");
    }
  }
  @Override
  public void updateItem(Object obj, boolean empty) {
    // Any item that is not a ToolGroup fails this cast.
    updateGroup((ToolGroup)obj, empty);
  }
}
