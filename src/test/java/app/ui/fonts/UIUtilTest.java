/*
 * Runs three UIUtil helpers on the JavaFX thread at edge cases: a button not yet laid out, a list
 * with no selection and a table with no rows.
 */
package app.ui.fonts;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFx;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UIUtilTest
{
  @BeforeAll
  static void start() throws Exception { ChartFx.start(); }

  @Test
  void aTextButtonNotYetLaidOutIsAtLeastItsTextAndPaddingWide() throws Exception
  {
    double[] w = ChartFx.fx(() -> {
      Button b = new Button("Export all charts");
      // Five on each side, so the width asserted below must cover the text plus 10.
      b.setPadding(new Insets(0, 5, 0, 5));
      return new double[] { UIUtil.getButtonWidth(b), UIUtil.getStringWidth(b.getText(), b.getFont()) };
    });
    assertTrue(w[1] > 0);
    assertTrue(w[0] >= w[1] + 10, w[0] + " for text " + w[1] + " and padding 10");
  }

  @Test
  void moveUpWithNothingSelectedLeavesTheListAsItIs() throws Exception
  {
    ListView<String> list = ChartFx.fx(() -> {
      ListView<String> l = new ListView<>(javafx.collections.FXCollections.observableArrayList("a", "b", "c"));
      UIUtil.moveSelectedUp(l);
      return l;
    });
    assertEquals(java.util.List.of("a", "b", "c"), list.getItems());
  }

  @Test
  void ensureVisibleOnAnEmptyTableDoesNothing() throws Exception
  {
    TableView<String> table = ChartFx.fx(() -> {
      TableView<String> t = new TableView<>();
      // A scene and applyCss give the table its skin, so ensureVisible runs on a styled table that
      // has no row 0.
      new Scene(t).getRoot().applyCss();
      UIUtil.ensureVisible(t, 0);
      return t;
    });
    // Getting here means the call for row 0 of an empty table returned without throwing.
    assertNotNull(table.getSkin());
  }
}
