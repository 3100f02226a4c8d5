package positions;

import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * The footer of a positions table: how many rows it shows and the total of their profit and loss,
 * kept up to date as the rows change.
 */
public abstract class PositionsBar extends HBox implements DialogHelper
{
  private final TableView table;
  private final Label countLabel = new Label(), totalLabel = new Label();

  protected PositionsBar(TableView table)
  {
    this.table = table;
    getStyleClass().add("positions-bar");
    setAlignment(Pos.CENTER_LEFT);
    setSpacing(getSpacing() * 2);
    setPadding(insets(2, 5, 2, 5));
    getChildren().setAll(countLabel, totalLabel);
    table.getItems().addListener((ListChangeListener)c -> refreshLater());
    refresh();
  }

  /** The profit or loss a row adds to the total. */
  protected abstract double pnl(Object row);

  public void refresh()
  {
    double total = 0;
    for (Object row : table.getItems()) if (row != null) total += pnl(row);
    countLabel.setText(getString("LBL_COUNT") + ": " + table.getItems().size());
    totalLabel.setText(getString("LBL_TOTAL_PNL") + ": " + CollectionUtil.formatFixed(total, 2));
  }

  private void refreshLater()
  {
    if (Platform.isFxApplicationThread()) refresh();
    else Platform.runLater(this::refresh);
  }

  @Override
  public void destroy() {}
}
