package com.melsanex.common.ui.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

/**
 * Row factory for tree tables that moves the selected rows by drag and drop, within one tree or to
 * another tree set up the same way. Rows come from the given factory; the listener is told after
 * each drop with the source and target trees.
 */
public class TreeRowDragHandler implements Callback<TreeTableView, TreeTableRow>
{
  private final RowDragListener listener;
  private final Callback<TreeTableView, TreeTableRow> rowFactory;

  public TreeRowDragHandler(RowDragListener listener, Callback<TreeTableView, TreeTableRow> rowFactory)
  {
    this.listener = listener;
    this.rowFactory = rowFactory;
  }

  public void install(TreeTableView view)
  {
    view.setRowFactory(this);
  }

  @Override
  public TreeTableRow call(TreeTableView view)
  {
    TreeTableRow row = rowFactory.call(view);
    row.setOnDragDetected(e -> {
      if (row.isEmpty()) return;
      List items = new ArrayList();
      for (Object o : view.getSelectionModel().getSelectedItems()) if (o != null) items.add(o);
      if (items.isEmpty()) return;
      Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
      ClipboardContent cc = new ClipboardContent();
      cc.put(DragContext.dataFormat, Integer.valueOf(row.getIndex()));
      db.setContent(cc);
      DragContext.draggedItems = items;
      DragContext.dragSource = view;
      e.consume();
    });
    row.setOnDragDone(e -> {
      DragContext.draggedItems = null;
      DragContext.dragSource = null;
    });
    row.setOnDragOver(e -> {
      if (DragContext.draggedItems == null) return;
      e.acceptTransferModes(TransferMode.MOVE);
      e.consume();
    });
    row.setOnDragDropped(e -> {
      drop(view, row.getTreeItem(), !row.isEmpty() && e.getY() > row.getHeight() / 2);
      e.setDropCompleted(true);
      e.consume();
    });
    return row;
  }

  /**
   * Puts the dragged items next to ref, before it or after it, in ref's parent; with no ref they
   * go to the end of the root.
   */
  void drop(TreeTableView target, TreeItem ref, boolean after)
  {
    try {
      List items = DragContext.draggedItems;
      if (items == null || items.isEmpty() || items.contains(ref)) return;
      for (TreeItem p = ref; p != null; p = p.getParent()) if (items.contains(p)) return;
      Object source = DragContext.dragSource;
      TreeItem parent = ref == null || ref.getParent() == null ? target.getRoot() : ref.getParent();
      if (parent == null) return;
      DragContext.removeItems(DragContext.dragSource, items);
      int index = ref == null ? parent.getChildren().size() : parent.getChildren().indexOf(ref) + (after ? 1 : 0);
      index = Math.max(0, Math.min(index, parent.getChildren().size()));
      items = DragContext.prepareItems(items);
      parent.getChildren().addAll(index, items);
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
