package app.gauge;

import com.melsanex.platform.databean.GaugePanelInfo;

import javafx.scene.control.cell.TextFieldListCell;

/**
 * Shows each gauge panel by its name.
 */
class GaugePanelListCell extends TextFieldListCell {
  final GaugePanelListDialog owner;

  GaugePanelListCell(GaugePanelListDialog owner) {
    this.owner = owner;
  }

  /**
   * Shows the name of the gauge panel, or an empty text for empty cells.
   * @param t       the gauge panel of this cell
   * @param empty   true if the cell is empty
   */
  public void updateCell(GaugePanelInfo t, boolean empty) {
    super.updateItem(t, empty);
    if (t != null && !empty) {
      setText(t.getName());
    } else {
      // Cells are reused, so empty cells must clear the text left over from a previous panel.
      setText("");
    }
  }

  @Override
  public void updateItem(Object o, boolean empty) {
    // Unchecked cast; the list only holds GaugePanelInfo items.
    updateCell((GaugePanelInfo) o, empty);
  }
}
