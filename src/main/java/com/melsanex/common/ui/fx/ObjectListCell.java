package com.melsanex.common.ui.fx;

import javafx.scene.control.ListCell;

/**
 * A list cell for any kind of item: it shows the item's text, or nothing for an empty row.
 * Subclasses override updateItem to show a graphic or another text.
 */
public class ObjectListCell extends ListCell
{
  @Override
  public void updateItem(Object item, boolean empty)
  {
    super.updateItem(item, empty);
    setGraphic(null);
    setText(empty || item == null ? "" : item.toString());
  }
}
