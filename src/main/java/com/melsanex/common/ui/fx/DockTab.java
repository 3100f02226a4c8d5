/*
 * Builds one tab header for DockTabBar: a label plus an optional close button, with a selected
 * state that drives the close button's active look. A click selects the tab through the owning
 * bar, found with UIUtil.findOwnerOf. The constructor adds no children, so the label and button
 * appear only once setCloseable fills them in, which the bar's list listener does for each added
 * tab. Subclasses supply the close, context-menu, icon and data behaviour.
 */
package com.melsanex.common.ui.fx;

import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.common.ui.dock.CloseButton;
import app.ui.fonts.UIUtil;
import app.util.Destroyable;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class DockTab extends HBox implements Destroyable {

  protected Label label;
  protected CloseButton closeButton;
  protected Object data;
  /**
   * Bound by the close button's active state in the constructor, so selecting or deselecting the
   * tab also changes how its close button looks.
   */
  private BooleanProperty selected = new PseudoClassProperty(false, "selected", this);

  public DockTab(String title) {
    super();
    getStyleClass().add("tab");
    setAlignment(Pos.CENTER);

    label = new Label();
    label.setText(title);
    setOnContextMenuRequested(evt -> onContextMenu(evt));
    setOnMouseClicked(event -> onMouseClicked(event));
    label.setFocusTraversable(false);

    closeButton = new CloseButton();
    closeButton.setFocusTraversable(false);
    closeButton.setOnAction(event -> onCloseRequested());
    closeButton.activeProperty().bind(selected);
    closeButton.pressedStateProperty().bind(hoverProperty());
  }

  protected void onMouseClicked(MouseEvent event) {
    // A click on the close button must not also select the tab, so those clicks are ignored here.
    if (event.getTarget() == closeButton) return;
    getTabBar().setSelectedTab(this);
  }

  public double computeTabWidth() {
    // Fixed allowance plus extras. For example, a title measured at 50.6 with the close button
    // shown and no graphic gives 19 + 12 + 50 = 81.
    double width = 19;
    if (getChildren().contains(closeButton)) width += 12;
    width += Math.floor(UIUtil.getStringWidth(label.getText(), label.getFont()));
    if (label.getGraphic() != null) width += 20;
    return width;
  }

  protected void onCloseRequested() {
    // Do nothing by default
  }

  public void setCloseable(boolean closeable) {
    if (closeable) {
      getChildren().setAll(new Node[] {label, closeButton});
    } else {
      getChildren().setAll(new Node[] {label});
    }
  }

  public FXIcon getIcon() {
    return null;
  }

  public String getTitle() {
    return label.getText();
  }

  public void setTitle(String title) {
    label.setText(title);
  }

  public final void setSelected(boolean value) {
    selected.set(value);
  }

  public final boolean isSelected() {
    return selected.get();
  }

  public final BooleanProperty selectedProperty() {
    return selected;
  }

  protected void onContextMenu(ContextMenuEvent evt) {
    // Do nothing by default
  }

  public DockTabBar getTabBar() {
    return UIUtil.findOwnerOf(this, DockTabBar.class);
  }

  public Object getData() {
    return data;
  }

  @Override
  public void destroy() {
    data = null;
  }

}
