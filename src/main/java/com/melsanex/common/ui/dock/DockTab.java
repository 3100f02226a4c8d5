package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.util.FXIcon;

import javafx.scene.control.ContentDisplay;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/**
 * The tab of one dockable on a DockStation: its title follows the dockable's, the close button
 * closes it, and dragging it moves the dockable to another station of the same DockContainer.
 */
public class DockTab extends com.melsanex.common.ui.fx.DockTab
{
  /** The tab being dragged, until the drag ends. */
  static DockTab dragged;

  private final DockStation station;

  public DockTab(Dockable dockable, DockStation station)
  {
    super(dockable.getTitle());
    this.station = station;
    data = dockable;
    dockable.setStation(station);
    label.textProperty().bind(dockable.titleProperty());
    if (dockable.getIcon() != null) label.setGraphic(dockable.getIcon().get());
    setOnDragDetected(e -> {
      if (!station.getTabPane().isDragEnabled()) return;
      Dragboard db = startDragAndDrop(TransferMode.MOVE);
      ClipboardContent cc = new ClipboardContent();
      cc.putString(getTitle());
      db.setContent(cc);
      dragged = this;
      e.consume();
    });
    setOnDragDone(e -> dragged = null);
  }

  @Override
  public Dockable getData() { return (Dockable)data; }

  public DockStation getStation() { return station; }

  @Override
  public FXIcon getIcon() { return getData() == null ? null : getData().getIcon(); }

  void setLabelDisplay(ContentDisplay display) { label.setContentDisplay(display); }

  @Override
  protected void onCloseRequested()
  {
    station.closeDockable(getData());
  }

  @Override
  public void destroy()
  {
    label.textProperty().unbind();
    super.destroy();
  }
}
