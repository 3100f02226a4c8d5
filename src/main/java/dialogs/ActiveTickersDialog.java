/*
 * Shows the loaded live tickers in a table. The columns are attached once in the constructor. The
 * rows are filled from LiveTicker.getAllLoaded() when the dialog is built, and the Refresh button
 * replaces all of them at once.
 */
package dialogs;

import app.columns.Column;
import app.columns.ColumnSet;
import app.window.BaseDialog;

import com.melsanex.platform.databean.LiveTicker;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

/** The tickers the program keeps live now (charts, lists, panels), with their latest quote. */
public class ActiveTickersDialog extends BaseDialog
{
  /**
   * Each column names the ticker field it shows, its width and the class of its values; the volume
   * column uses the ticker's field constant rather than a literal id.
   */
  static final Column[] COLUMNS = { new Column("symbol", 120, 2, String.class), new Column("lastPrice", 90, 4, Double.class),
      new Column("bidPrice", 90, 4, Double.class), new Column("askPrice", 90, 4, Double.class), new Column(LiveTicker.F_VOLUME, 90, 4, Long.class) };

  final TableView table = new TableView();

  public ActiveTickersDialog()
  {
    super(true);
    setTitle(getString("TITLE_ACTIVE_TICKERS"));
    new ColumnSet(COLUMNS).attachColumns(table);
    table.setPlaceholder(new Label(getString("MSG_NO_ACTIVE_TICKERS")));
    table.setPrefSize(scale(500), scale(300));
    // setAll copies the current tickers, so tickers loaded or dropped later do not appear or
    // vanish until Refresh copies them again.
    table.getItems().setAll(LiveTicker.getAllLoaded());
    setContent(table);
    setButtons(new ButtonBase[] { createButton("BTN_REFRESH", e -> table.getItems().setAll(LiveTicker.getAllLoaded())), createCloseButton() });
  }
}
