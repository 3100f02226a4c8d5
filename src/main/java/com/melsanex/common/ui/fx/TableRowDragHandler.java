/*
 * Adds drag-and-drop moving of selected rows to a TableView, both reordering within one table and
 * moving rows between tables. install makes this object the row factory and adds table-level
 * handlers that take a drop only when the table is empty. Each created row is registered and gets
 * handlers that start a drag, draw a drop marker and perform the drop. The dragged items and the
 * source table are passed through static fields on DragContext, set when a drag starts and cleared
 * when it ends or a drop finishes. The optional listener is told of each completed move.
 */
package com.melsanex.common.ui.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import com.melsanex.common.CollectionUtil;
import app.util.ListenerList;
import app.ui.fonts.UIUtil;

public class TableRowDragHandler implements Callback {
  /**
   * Holds every row this factory has made; it is searched for the last filled row and for the row
   * below a given one.
   */
  private ListenerList rowRegistry = new ListenerList();
  private RowDragListener dragListener;
  /**
   * Index of the gap currently marked, so hovering over the same gap does not redraw; null when
   * nothing is marked.
   */
  private Integer dropIndex = null;
  private String styleClass;

  public TableRowDragHandler() {}

  public void setStyleClass(String styleClass) {
    this.styleClass = styleClass;
  }

  public void install(final TableView view) {
    view.setRowFactory(this);
    view.setOnDragOver(new EventHandler<DragEvent>() {

      public void handle(DragEvent event) {
        // Only an empty table takes drops here; a table that has items is handled by its rows.
        if (!view.getItems().isEmpty()) return;
        event.acceptTransferModes(new TransferMode[] {TransferMode.MOVE});
        event.consume();
      }

    });
    view.setOnDragDropped(new EventHandler<DragEvent>() {

      public void handle(DragEvent event) {
        if (!view.getItems().isEmpty()) {
          return;
        }
        try {
          List items = DragContext.draggedItems;
          if (items == null || items.isEmpty()) return;
          Node sourceNode = DragContext.dragSource;
          // Dropping a table's rows onto the same table changes nothing here.
          if (sourceNode == view) return;

          // Items leave the source before they are added here, and the list returned by
          // prepareItems is the one added and then selected.
          DragContext.removeItems(sourceNode, items);
          items = DragContext.prepareItems(items);

          view.getItems().addAll(items);
          event.setDropCompleted(true);
          event.consume();
          DragContext.finishMove(sourceNode);
          view.getSelectionModel().clearSelection();
          for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            Object item = (Object) iterator.next();
            view.getSelectionModel().select(item);
          }
          if (dragListener != null)
            dragListener.dragged(sourceNode, view);
        } finally {
          DragContext.draggedItems = null;
          DragContext.dragSource = null;
        }
      }

    });
  }

  public TableRowDragHandler(RowDragListener listener) {
    dragListener = listener;
  }

  public TableRow createRow(final TableView view) {
    final TableRow row = new TableRow();
    if (!CollectionUtil.isNullOrEmpty(styleClass)) row.getStyleClass().add(styleClass);
    rowRegistry.add(row);
    row.setOnDragDetected(new EventHandler<MouseEvent>() {

      public void handle(MouseEvent event) {
        if (row.isEmpty())
          return;
        // The dragboard carries only the row index; the drop handlers read the items from
        // DragContext, which receives the table's current selection with nulls skipped.
        Dragboard db = row.startDragAndDrop(new TransferMode[] {TransferMode.MOVE});
        ClipboardContent cc = new ClipboardContent();
        cc.put(DragContext.dataFormat, Integer.valueOf(row.getIndex()));
        db.setContent(cc);
        List items = new ArrayList();
        for (Iterator iterator = view.getSelectionModel().getSelectedItems().iterator(); iterator.hasNext();) {
          Object obj = (Object) iterator.next();
          if (obj == null) continue;
          items.add(obj);
        }

        DragContext.draggedItems = items;
        DragContext.dragSource = view;
        event.consume();
      }

    });
    row.setOnDragDone(new EventHandler<DragEvent>() {

      public void handle(DragEvent event) {
        DragContext.draggedItems = null;
        DragContext.dragSource = null;
      }
    });
    row.setOnDragOver(new EventHandler<DragEvent>() {

      public void handle(DragEvent event) {
        // A drag that was not started by one of these rows carries no items and is not accepted.
        List items = DragContext.draggedItems;
        if (items == null || items.isEmpty())
          return;
        showDropIndicator(row, event);
        event.acceptTransferModes(new TransferMode[] {TransferMode.MOVE});
        event.consume();
      }

    });
    row.setOnDragExited(new EventHandler<DragEvent>() {

      public void handle(DragEvent event) {
        clearDropIndicator(row);
      }
    });
    row.setOnDragDropped(new EventHandler<DragEvent>() {

      public void handle(DragEvent event) {

        TableRow ref = row;
        // A drop below the last item uses the last filled row as its target; with no filled row,
        // the drop is ignored.
        if (ref.isEmpty())
          ref = findLastNonEmptyRow();
        if (ref == null) return;
        clearDropIndicator(ref);
        try {
          List items = DragContext.draggedItems;
          if (items == null || items.isEmpty()) return;
          Node sourceNode = DragContext.dragSource;
          boolean reorder = (sourceNode == view);
          boolean insertInFront = isInUpperHalf(ref, event);
          Object ignFront = ref.getItem();
          // A drop onto one of the dragged rows keeps them where they are.
          int keep = -1;
          // keep counts the undragged items before the target, which is the target's index once
          // the dragged items are gone. For example, with A, B, C, D and B and C dragged onto C,
          // keep is 1, and reinserting at 1 restores A, B, C, D.
          if (reorder && items.contains(ignFront)) {
            keep = 0;
            for (Object o : view.getItems()) {
              if (o == ignFront) break;
              if (!items.contains(o)) keep++;
            }
          }
          DragContext.removeItems(sourceNode, items);
          int pos = view.getItems().size();
          if (!ref.isEmpty()) {
            // The target item is looked up after removal; the clamps keep pos within 0..size.
            pos = keep >= 0 ? keep : view.getItems().indexOf(ignFront);
            // Example without keep: dragging B and C onto the lower half of D leaves A, D, so pos
            // is 1 + 1 = 2 and the result is A, D, B, C.
            if (keep < 0 && !insertInFront) pos++;
          }
          if (pos > view.getItems().size())
            pos = view.getItems().size();
          if (pos < 0) pos = 0;

          items = DragContext.prepareItems(items);
          view.getItems().addAll(pos, items);
          event.setDropCompleted(true);
          event.consume();
          // In a reorder the source is this same table, so the finishing step for a separate
          // source is not run.
          if (!reorder) DragContext.finishMove(sourceNode);
          view.getSelectionModel().clearSelection();
          for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            Object item = (Object) iterator.next();
            view.getSelectionModel().select(item);
          }

          if (dragListener != null) dragListener.dragged(sourceNode, view);
        } finally {
          DragContext.draggedItems = null;
          DragContext.dragSource = null;
        }
      }

    });
    return row;
  }

  /**
   * Clears the marks on this row and on the row below, because a gap under a row is drawn on the
   * next row.
   */
  void clearDropIndicator(TableRow ref) {
    if (ref.isEmpty())
      ref = findLastNonEmptyRow();
    if (ref == null) return;
    ref.setBorder(null);
    ref.setEffect(null);
    TableRow row2 = findRowBelow(ref);
    if (row2 != null) {
      row2.setEffect(null);
      row2.setBorder(null);
    }
    dropIndex = null;
  }

  /**
   * Scans the rows from the newest created, so it returns the most recently created row that holds
   * an item, not necessarily the one with the highest index.
   */
  TableRow findLastNonEmptyRow() {
    List rows = rowRegistry.getList();
    for (int i = rows.size() - 1; i >= 0; i--) {
      TableRow row = (TableRow) rows.get(i);
      if (!row.isEmpty()) return row;
    }

    return null;
  }

  TableRow findRowBelow(TableRow ref) {
    int refIndex = ref.getIndex() + 1;
    for (Iterator iterator = rowRegistry.getList().iterator(); iterator.hasNext();) {
      TableRow row = (TableRow) iterator.next();
      if (row.getIndex() == refIndex) return row;
    }

    return null;
  }

  boolean isInUpperHalf(TableRow ref, DragEvent event) {
    if (ref.isEmpty())
      ref = findLastNonEmptyRow();
    Point2D p = ref.screenToLocal(event.getScreenX(), event.getScreenY());
    // A point in the upper half of the row means the drop goes before it.
    return p.getY() < ref.getHeight() / 2D;
  }

  void showDropIndicator(TableRow ref, DragEvent event) {
    if (ref.isEmpty())
      ref = findLastNonEmptyRow();
    if (ref == null) return;
    boolean a = isInUpperHalf(ref, event);
    Color c = UIUtil.useLightIcons ? Color.WHITE : Color.BLACK;
    // di is the gap index: the upper half marks the gap before the row and the lower half the gap
    // after it, so the lower half of row 3 gives 4.
    int di = a ? ref.getIndex() : ref.getIndex() + 1;
    if (dropIndex != null && dropIndex.intValue() == di)
      return;
    clearDropIndicator(ref);
    dropIndex = di;
    if (a) {
      // Gap 0 has no row above it, so it is marked with a top border on the first row; every other
      // gap is shown as a shadow cast 2 upward from the row below the gap.
      if (di == 0)
        ref.setBorder(new Border(new BorderStroke[] {
            new BorderStroke(
                c,
                BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY,
                new BorderWidths(2D, 0.0D, 0.0D, 0.0D))
        }));
      else
        ref.setEffect(new DropShadow(0.0D, 0.0D, -2D, c));
    } else {
      TableRow below = findRowBelow(ref);
      if (below != null)
        below.setEffect(new DropShadow(0.0D, 0.0D, -2D, c));
    }
  }

  @Override
  public Object call(Object arg) {
    return createRow((TableView) arg);
  }
}
