package com.melsanex.platform.ui.console.dock;

import app.window.DialogHelper;

import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.DockableWindow;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

/**
 * A panel of the console's dock: a titled dockable whose content is the panel's own node. Its
 * actions are icon buttons in a bar above the content; the panel's DockLayoutStore (its factory
 * name) saves and remakes it with the console's layout.
 */
public class DockablePanel extends Dockable implements DialogHelper
{
  private final HBox toolbar = new HBox(2);
  private BorderPane frame;

  public DockablePanel(String titleKey, Node content)
  {
    super("", content);
    setTitle(getString(titleKey));
    toolbar.getStyleClass().add("panel-toolbar");
    toolbar.setAlignment(Pos.CENTER_LEFT);
  }

  /** The content with the action bar above it, once the panel has actions. */
  @Override
  public Node getNode()
  {
    if (toolbar.getChildren().isEmpty()) return getContent();
    if (frame == null) frame = new BorderPane();
    if (frame.getCenter() != getContent()) frame.setCenter(getContent());
    frame.setTop(toolbar);
    return frame;
  }

  public Node getContentPane() { return getContent(); }

  public void setPanelKey(String factoryName) { setFactoryName(factoryName); }

  // ---- actions

  public Button addAction(String tipKey, FXIcon icon, EventHandler handler)
  {
    Button b = new Button("", icon == null ? null : icon.get());
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    b.setTooltip(new Tooltip(getString(tipKey)));
    b.setFocusTraversable(false);
    b.getStyleClass().add("flat-button");
    b.setOnAction(handler);
    toolbar.getChildren().add(b);
    return b;
  }

  public Button addButton(String tipKey, FXIcon icon, EventHandler handler) { return addAction(tipKey, icon, handler); }
  public Button addToolbarAction(String tipKey, FXIcon icon, EventHandler handler) { return addAction(tipKey, icon, handler); }

  /** A button that is pressed while the property is true, and sets it when clicked. */
  public ToggleButton addToggleAction(String tipKey, FXIcon icon, BooleanProperty property)
  {
    ToggleButton b = new ToggleButton("", icon == null ? null : icon.get());
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    b.setTooltip(new Tooltip(getString(tipKey)));
    b.setFocusTraversable(false);
    b.getStyleClass().add("flat-button");
    b.selectedProperty().bindBidirectional(property);
    toolbar.getChildren().add(b);
    return b;
  }

  public ToggleButton addToggleButton(String tipKey, FXIcon icon, BooleanProperty property) { return addToggleAction(tipKey, icon, property); }

  public ToggleButton addToggleButton(String tipKey, FXIcon icon, BooleanProperty property, EventHandler handler)
  {
    ToggleButton b = addToggleAction(tipKey, icon, property);
    b.setOnAction(handler);
    return b;
  }

  // ---- helpers

  /** Runs r whenever the table's rows change. */
  public void addItemsListener(TableView table, Runnable r)
  {
    table.getItems().addListener((ListChangeListener)c -> r.run());
  }

  /** The window the panel is docked in; the console while it is in none. */
  public DockableWindow getWindow()
  {
    Node n = getContent();
    Window w = n == null || n.getScene() == null ? null : n.getScene().getWindow();
    if (w instanceof DockableWindow) return (DockableWindow)w;
    return Console.getInstance();
  }

  /** A bar of controls above a panel's content, the controls side by side. */
  public HBox createToolbar(Node... nodes)
  {
    HBox bar = new HBox(getSpacing(), nodes);
    bar.setAlignment(Pos.CENTER_LEFT);
    bar.getStyleClass().add("panel-toolbar");
    return bar;
  }

  /** Enables the panel's controls from its state; panels with state override it. */
  public void refreshState() {}

  /** Drops the rows the panel shows; panels with tables of data override it. */
  public void clearAll() {}

  public void showMessage(String titleKey, String messageKey) { getWindow().showInfoMessage(titleKey, messageKey); }
}
