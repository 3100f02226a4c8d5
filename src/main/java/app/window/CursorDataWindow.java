package app.window;

import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * Shows the values under the chart cursor (time, open, high, low, close, study values...) in a
 * window of its own. Charts hand it their hover values through setData while it is open.
 */
public class CursorDataWindow extends DecoratedStage
{
  private static CursorDataWindow instance;

  private final GridPane grid = createGridPane();

  public CursorDataWindow()
  {
    super(null, false, true);
    setTitle(getString("TITLE_CURSOR_DATA"));
    setSize(220, 300);
    grid.setPadding(insets(5));
    getContentPane().getChildren().setAll(grid);
    if (instance == null) instance = this;
  }

  /** Shows the name/value pairs, in the map's order. */
  public void setValues(Map<?, ?> data)
  {
    grid.getChildren().clear();
    if (data == null) return;
    int row = 0;
    for (Map.Entry<?, ?> e : data.entrySet()) {
      grid.addRow(row++, new Label(getString(String.valueOf(e.getKey()))), new Label(e.getValue() == null ? "" : e.getValue().toString()));
    }
  }

  /** Shows the values in the open cursor data window, if there is one. */
  public static void setData(Map<?, ?> data)
  {
    if (instance != null && instance.isShowing()) instance.setValues(data);
  }

  @Override
  protected String getType() { return "cursor_data"; }

  @Override
  protected void onClosing() { if (instance == this) instance = null; }

  /** Shows the cursor data window, opening it if it is not open. */
  public static void showWindow()
  {
    if (instance == null) instance = new CursorDataWindow();
    instance.show();
    instance.toFront();
  }
}
