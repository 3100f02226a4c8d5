package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.util.FXIcon;

import app.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

/**
 * Content shown on one tab of a DockStation: a node with a title and an optional icon. The
 * factory name is the DockFactory entry that saves and recreates it with a layout; a dockable
 * without one is left out of saved layouts. A pinned dockable is not closed by the close-all
 * actions.
 */
public class Dockable implements DockItem, Destroyable
{
  private final StringProperty title = new SimpleStringProperty("");
  private final ObjectProperty<Node> content = new SimpleObjectProperty<>();
  private final ObjectProperty<FXIcon> icon = new SimpleObjectProperty<>();
  private String factoryName;
  private boolean pinned;
  private DockStation station;

  public Dockable() {}

  public Dockable(String title, Node content)
  {
    setTitle(title);
    setContent(content);
  }

  public String getTitle() { return title.get(); }
  public void setTitle(String value) { title.set(value == null ? "" : value); }
  public StringProperty titleProperty() { return title; }

  public Node getContent() { return content.get(); }
  public void setContent(Node node) { content.set(node); }
  public ObjectProperty<Node> contentProperty() { return content; }
  /** The node shown when this dockable's tab is selected. */
  public Node getNode() { return getContent(); }

  public FXIcon getIcon() { return icon.get(); }
  public void setIcon(FXIcon value) { icon.set(value); }
  public ObjectProperty<FXIcon> iconProperty() { return icon; }

  public String getFactoryName() { return factoryName; }
  public void setFactoryName(String name) { factoryName = name; }

  public boolean isPinned() { return pinned; }
  public void setPinned(boolean value) { pinned = value; }

  /** The station whose tab shows this dockable, or null while it is on none. */
  public DockStation getStation() { return station; }
  void setStation(DockStation value) { station = value; }

  /** Destroys the content when it holds resources of its own. */
  @Override
  public void destroy()
  {
    if (getContent() instanceof Destroyable) ((Destroyable)getContent()).destroy();
  }

  @Override
  public String toString() { return getTitle(); }
}
