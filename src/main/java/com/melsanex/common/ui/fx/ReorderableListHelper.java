package com.melsanex.common.ui.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

/**
 * Lets the user reorder a list's selected items by drag and drop, or move them to another list
 * set up the same way. The cells come from the given factory; the listener is told after each drop
 * and at each selection change (source and target are then the list itself).
 */
public class ReorderableListHelper
{
  private final RowDragListener listener;
  private final Callback<ListView, ListCell> cellFactory;

  public ReorderableListHelper(RowDragListener listener, Callback<ListView, ListCell> cellFactory)
  {
    this.listener = listener;
    this.cellFactory = cellFactory;
  }

  public void install(ListView list)
  {
    list.setCellFactory(lv -> createCell((ListView)lv));
    list.getSelectionModel().getSelectedItems().addListener((ListChangeListener)c -> { if (listener != null) listener.dragged(list, list); });
    // An empty list has no filled cells, so the list itself takes the drop.
    list.setOnDragOver(e -> {
      if (DragContext.draggedItems == null) return;
      e.acceptTransferModes(TransferMode.MOVE);
      e.consume();
    });
    list.setOnDragDropped(e -> {
      drop(list, list.getItems().size());
      e.setDropCompleted(true);
      e.consume();
    });
  }

  private ListCell createCell(ListView list)
  {
    ListCell cell = cellFactory.call(list);
    cell.setOnDragDetected(e -> {
      if (cell.isEmpty()) return;
      List items = new ArrayList(list.getSelectionModel().getSelectedItems());
      if (items.isEmpty()) return;
      Dragboard db = cell.startDragAndDrop(TransferMode.MOVE);
      ClipboardContent cc = new ClipboardContent();
      cc.put(DragContext.dataFormat, Integer.valueOf(cell.getIndex()));
      db.setContent(cc);
      DragContext.draggedItems = items;
      DragContext.dragSource = list;
      e.consume();
    });
    cell.setOnDragDone(e -> {
      DragContext.draggedItems = null;
      DragContext.dragSource = null;
    });
    cell.setOnDragOver(e -> {
      if (DragContext.draggedItems == null) return;
      e.acceptTransferModes(TransferMode.MOVE);
      e.consume();
    });
    cell.setOnDragDropped(e -> {
      // Dropping on the lower half of a cell puts the items after it.
      int index = cell.isEmpty() ? list.getItems().size() : cell.getIndex();
      if (!cell.isEmpty() && e.getY() > cell.getHeight() / 2) index++;
      drop(list, index);
      e.setDropCompleted(true);
      e.consume();
    });
    return cell;
  }

  /** Moves the dragged items so they start at index of the target list as it was before the move. */
  void drop(ListView target, int index)
  {
    try {
      List items = DragContext.draggedItems;
      if (items == null || items.isEmpty()) return;
      Object source = DragContext.dragSource;
      // Items taken from above the drop point shift it up.
      if (source == target) {
        for (Object o : items) {
          int i = target.getItems().indexOf(o);
          if (i >= 0 && i < index) index--;
        }
      }
      DragContext.removeItems(DragContext.dragSource, items);
      items = DragContext.prepareItems(items);
      index = Math.max(0, Math.min(index, target.getItems().size()));
      target.getItems().addAll(index, items);
      if (source != target) DragContext.finishMove(DragContext.dragSource);
      target.getSelectionModel().clearSelection();
      for (Object o : items) target.getSelectionModel().select(o);
      if (listener != null) listener.dragged(source, target);
    }
    finally {
      DragContext.draggedItems = null;
      DragContext.dragSource = null;
    }
  }
}
