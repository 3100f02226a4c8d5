package app.window;

import com.melsanex.platform.common.Enums.ChartLink;

import app.util.Destroyable;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * The tool bar button that puts the window in a chart link group, or takes it out of one. It shows
 * the colour of the window's group.
 */
public class ChartLinkControl extends MenuButton implements Localized, Destroyable
{
  private final ObjectProperty<ChartLink> link;
  private final javafx.beans.value.ChangeListener<ChartLink> listener = (o, oldValue, newValue) -> update();

  /** With linkAll the group that links every chart is offered too. */
  public ChartLinkControl(ObjectProperty<ChartLink> link, boolean linkAll)
  {
    this.link = link;
    getStyleClass().add("chart-link-control");
    MenuItem none = new MenuItem(getString("LBL_NONE"));
    none.setOnAction(e -> link.set(null));
    getItems().add(none);
    for (ChartLink l : ChartLink.availableLinks()) {
      if (!linkAll && l == ChartLink.LINK_ALL) continue;
      MenuItem item = new MenuItem(getString(l.name()), l.getSmallIconFX());
      item.setOnAction(e -> link.set(l));
      getItems().add(item);
    }
    link.addListener(listener);
    update();
  }

  private void update()
  {
    ChartLink l = link.get();
    setGraphic(l == null ? null : l.getIconFX());
    setText(l == null ? getString("LBL_LINK") : "");
  }

  @Override
  public void destroy() { link.removeListener(listener); }
}
