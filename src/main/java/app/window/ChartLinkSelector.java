package app.window;

import com.melsanex.platform.common.Enums.ChartLink;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * Chooses the chart link group a window joins, or none. Each group shows its colour.
 */
public class ChartLinkSelector extends ComboBox<ChartLink> implements Localized
{
  /** With linkAll the group that links every chart is offered too. */
  public ChartLinkSelector(boolean linkAll)
  {
    getItems().add(null);
    for (ChartLink l : ChartLink.availableLinks()) if (linkAll || l != ChartLink.LINK_ALL) getItems().add(l);
    setCellFactory(lv -> new LinkCell());
    setButtonCell(new LinkCell());
    setValue(null);
  }

  public ChartLink getChartLink() { return getValue(); }
  public void setChartLink(ChartLink link) { setValue(link); }

  private class LinkCell extends ListCell<ChartLink>
  {
    @Override
    protected void updateItem(ChartLink link, boolean empty)
    {
      super.updateItem(link, empty);
      setGraphic(empty || link == null ? null : link.getIconFX());
      setText(empty ? "" : link == null ? getString("LBL_NONE") : getString(link.name()));
    }
  }
}
