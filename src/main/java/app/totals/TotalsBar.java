package app.totals;

import java.beans.PropertyChangeListener;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.DOMTotals;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The footer of the DOM ladder: the total size of all bids and of all asks on the book, redrawn
 * whenever the totals fire an update.
 */
public class TotalsBar extends HBox {

  private DOMTotals totals;
  private final Label bidLabel=new Label(), askLabel=new Label();
  private final PropertyChangeListener listener=e -> refreshLater();

  public TotalsBar(TableView table, DOMTotals totals) {
    this.totals=totals;
    getStyleClass().add("dom-totals");
    setAlignment(Pos.CENTER);
    bidLabel.getStyleClass().add("bid-total");
    askLabel.getStyleClass().add("ask-total");
    Region left=new Region(), middle=new Region(), right=new Region();
    HBox.setHgrow(left, Priority.ALWAYS);
    HBox.setHgrow(middle, Priority.ALWAYS);
    HBox.setHgrow(right, Priority.ALWAYS);
    getChildren().setAll(left, bidLabel, middle, askLabel, right);
    totals.addPropertyChangeListener(listener);
    refresh();
  }

  /** Shows the current totals; a total of 0 shows nothing. */
  public void refresh() {
    if (totals==null) return;
    bidLabel.setText(format(totals.getBidTotal()));
    askLabel.setText(format(totals.getAskTotal()));
  }

  private static String format(float total) {
    return total==0 ? "" : CollectionUtil.formatMaxDecimals(total, 2);
  }

  private void refreshLater() {
    if (Platform.isFxApplicationThread()) refresh();
    else Platform.runLater(this::refresh);
  }

  public void destroy() {
    if (totals!=null) totals.removePropertyChangeListener(listener);
    totals=null;
  }
}
