package com.melsanex.common.ui.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.DataFormat;

/**
 * The rows being dragged between views, shared by the row drag handlers: JavaFX carries only a
 * token on the dragboard, the items themselves stay here until the drop.
 */
class DragContext
{
  static final DataFormat dataFormat = format("application/x-melsanex-rows");
  static List draggedItems;
  static Node dragSource;

  private static DataFormat format(String mime)
  {
    // A DataFormat can be created only once per mime type in a JVM.
    DataFormat f = DataFormat.lookupMimeType(mime);
    return f != null ? f : new DataFormat(mime);
  }

  /** Takes the dragged items out of the view they came from. */
  static void removeItems(Node source, List items)
  {
    if (source instanceof TableView) ((TableView)source).getItems().removeAll(items);
    else if (source instanceof ListView) ((ListView)source).getItems().removeAll(items);
    else if (source instanceof TreeTableView) {
      for (Object o : items) {
        TreeItem item = (TreeItem)o;
        if (item.getParent() != null) item.getParent().getChildren().remove(item);
      }
    }
  }

  /** The items in the order they are inserted at the drop point. */
  static List prepareItems(List items)
  {
    return new ArrayList(items);
  }

  /** Leaves the source view with no selection once its rows have moved to another view. */
  static void finishMove(Node source)
  {
    if (source instanceof TableView) ((TableView)source).getSelectionModel().clearSelection();
    else if (source instanceof ListView) ((ListView)source).getSelectionModel().clearSelection();
    else if (source instanceof TreeTableView) ((TreeTableView)source).getSelectionModel().clearSelection();
  }
}
