/*
 * Lets the user edit one chart bar's plain, ask and bid prices, or remove the bar, and writes the
 * result back to the data service. The constructor builds one spinner per price and shows only the
 * rows the instrument has data for. It also wires the apply and remove actions. On apply, the
 * typed values are rounded onto the bar, checked with isValidFor and sent through
 * buildAdjustedBars to ServiceHome.updateBars. Every sub-graph's studies are then reset and
 * recalculated before a full redraw. On a failed check or a failed update, the bar's prices go
 * back to a snapshot taken before the edit.
 */
package app.ui.settings;

import app.window.BaseDialog;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Bar2;
import com.melsanex.platform.databean.Bar3;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;

/** Dialog for editing the values of a single bar. */
public class EditDataDialog extends BaseDialog {

  /**
   * The dialog keeps no fields; every spinner and the bar itself are captured by the button
   * handlers, so the handlers edit the caller's Bar object in place.
   */
  public EditDataDialog(CompositeGraph graph, Bar bar, MWInstrument instrument) {
    super(graph);
    setTitle(getText("TITLE_EDIT_DATA"));
    setIcon(Icon.DATA_EDIT_TOOL);
    setMessage("MSG_EDIT_DATA", 350);

    Button removeButton = createButton("BTN_REMOVE");
    addButtons(getCloseButton(), removeButton, getApplyButton());

    // Each spinner starts at the bar's current price of its kind and gets the instrument's live
    // ticker, so all twelve exist even when their rows are hidden.
    LiveTicker ticker = LiveTicker.get(instrument);
    Spinner<Double> highSpinner = createSpinner(ticker, bar.getHigh());
    Spinner<Double> lowSpinner = createSpinner(ticker, bar.getLow());
    Spinner<Double> openSpinner = createSpinner(ticker, bar.getOpen());
    Spinner<Double> closeSpinner = createSpinner(ticker, bar.getClose());

    Spinner<Double> askHighSpinner = createSpinner(ticker, bar.getAskHigh());
    Spinner<Double> askLowSpinner = createSpinner(ticker, bar.getAskLow());
    Spinner<Double> askOpenSpinner = createSpinner(ticker, bar.getAskOpen());
    Spinner<Double> askCloseSpinner = createSpinner(ticker, bar.getAskClose());
    Spinner<Double> bidHighSpinner = createSpinner(ticker, bar.getBidHigh());
    Spinner<Double> bidLowSpinner = createSpinner(ticker, bar.getBidLow());
    Spinner<Double> bidOpenSpinner = createSpinner(ticker, bar.getBidOpen());
    Spinner<Double> bidCloseSpinner = createSpinner(ticker, bar.getBidClose());

    // adjustBarSize returning a different size means this bar is built from smaller stored bars.
    // Every value is then limited to the bar's current low-to-high range of the same kind (plain,
    // ask or bid), so an edit cannot move a price outside the stored sub-bars' span.
    if (BarSizeUtil.adjustBarSize(bar.getBarSizeValue(), instrument) != bar.getBarSizeValue()) {
      setSpinnerRange(highSpinner, bar.getLow(), bar.getHigh());
      setSpinnerRange(lowSpinner, bar.getLow(), bar.getHigh());
      setSpinnerRange(openSpinner, bar.getLow(), bar.getHigh());
      setSpinnerRange(closeSpinner, bar.getLow(), bar.getHigh());

      setSpinnerRange(askHighSpinner, bar.getAskLow(), bar.getAskHigh());
      setSpinnerRange(askLowSpinner, bar.getAskLow(), bar.getAskHigh());
      setSpinnerRange(askOpenSpinner, bar.getAskLow(), bar.getAskHigh());
      setSpinnerRange(askCloseSpinner, bar.getAskLow(), bar.getAskHigh());
      setSpinnerRange(bidHighSpinner, bar.getBidLow(), bar.getBidHigh());
      setSpinnerRange(bidLowSpinner, bar.getBidLow(), bar.getBidHigh());
      setSpinnerRange(bidOpenSpinner, bar.getBidLow(), bar.getBidHigh());
      setSpinnerRange(bidCloseSpinner, bar.getBidLow(), bar.getBidHigh());
    }

    // Pressing Enter in any spinner fires the OK button, which runs the apply handler below.
    UIUtil.bindEnterToButton(okButton, highSpinner, lowSpinner, openSpinner, closeSpinner,
        askHighSpinner, askLowSpinner, askOpenSpinner, askCloseSpinner,
        bidHighSpinner, bidLowSpinner, bidOpenSpinner, bidCloseSpinner);

    GridPane pane = getGridPane();
    // The row counter advances only for rows actually added, so if the instrument has bid/ask data
    // but no OHLC data, the ask rows start at row 0 with no gaps.
    int r = 0;
    if (ServiceHome.hasOhlcData(instrument)) {
      pane.addRow(r++, createLabel("LBL_HIGH"), highSpinner);
      pane.addRow(r++, createLabel("LBL_OPEN"), openSpinner);
      pane.addRow(r++, createLabel("LBL_CLOSE"), closeSpinner);
      pane.addRow(r++, createLabel("LBL_LOW"), lowSpinner);
    }
    if (ServiceHome.hasBidAskData(instrument)) {
      pane.addRow(r++, createLabel("LBL_ASK_HIGH"), askHighSpinner);
      pane.addRow(r++, createLabel("LBL_ASK_OPEN"), askOpenSpinner);
      pane.addRow(r++, createLabel("LBL_ASK_CLOSE"), askCloseSpinner);
      pane.addRow(r++, createLabel("LBL_ASK_LOW"), askLowSpinner);
      pane.addRow(r++, createLabel("LBL_BID_HIGH"), bidHighSpinner);
      pane.addRow(r++, createLabel("LBL_BID_OPEN"), bidOpenSpinner);
      pane.addRow(r++, createLabel("LBL_BID_CLOSE"), bidCloseSpinner);
      pane.addRow(r++, createLabel("LBL_BID_LOW"), bidLowSpinner);
    }
    pane.setPadding(UIUtil.makeInsets(5, 15, 5, 20));
    setContent(pane);

    okButton.setOnAction(
        e -> {
          // Snapshots the prices before any change so that a failed validity check or a failed
          // service update can put the bar back exactly as it was.
          Bar was = new Bar(0);
          was.setPrices(bar);
          // A Bar2 takes only the ask and bid spinners and any other bar takes only the plain OHLC
          // spinners, so edits to the other group's spinners are not copied to the bar.
          if (!(bar instanceof Bar2)) {
            bar.setOpen(instrument.round(CollectionUtil.toDouble(openSpinner.getValue())));
            bar.setHigh(instrument.round(CollectionUtil.toDouble(highSpinner.getValue())));
            bar.setLow(instrument.round(CollectionUtil.toDouble(lowSpinner.getValue())));
            bar.setClose(instrument.round(CollectionUtil.toDouble(closeSpinner.getValue())));
          } else if (bar instanceof Bar2) {
            bar.setAskOpen(instrument.round(CollectionUtil.toDouble(askOpenSpinner.getValue())));
            bar.setAskHigh(instrument.round(CollectionUtil.toDouble(askHighSpinner.getValue())));
            bar.setAskLow(instrument.round(CollectionUtil.toDouble(askLowSpinner.getValue())));
            bar.setAskClose(instrument.round(CollectionUtil.toDouble(askCloseSpinner.getValue())));
            bar.setBidOpen(instrument.round(CollectionUtil.toDouble(bidOpenSpinner.getValue())));
            bar.setBidHigh(instrument.round(CollectionUtil.toDouble(bidHighSpinner.getValue())));
            bar.setBidLow(instrument.round(CollectionUtil.toDouble(bidLowSpinner.getValue())));
            bar.setBidClose(instrument.round(CollectionUtil.toDouble(bidCloseSpinner.getValue())));
          }
          // An invalid result is rolled back and the dialog stays open with no message, so the
          // user can correct the values and try again.
          if (!bar.isValidFor(instrument)) { bar.setPrices(was); return; }

          try {
            // The list sent is either the edited bar itself or its stored smaller bars clamped to
            // it, and the last argument is the inverse of the chart's extended-data setting.
            ServiceHome.updateBars(instrument, buildAdjustedBars(bar, instrument), !graph.getSettings().isExtendedData());
            // Studies are reset and recalculated on every sub-graph because they were computed
            // from the old prices.
            for (Graph g : (List<Graph>)graph.getGraphs()) { g.resetStudies(); g.recalculate(); }
            graph.redrawAll();
          } catch (MWException ex) {
            // On a service failure the bar is restored and the error shown, and the dialog stays
            // open.
            ex.printStackTrace();
            bar.setPrices(was);
            showError("TITLE_EDIT_DATA", ex.getMessage());
            return;
          }
          closeDialog(false);
        });
    removeButton.setOnAction(e -> confirm("TITLE_CONFIRM_REMOVE_BAR", "MSG_CONFIRM_REMOVE_BAR", ev -> {
      // Removing confirms first, then reloads historical data for this bar with the same
      // extended-data flag used by the update.
      GlobalActions.loadHistoricalData(graph, bar, instrument, !graph.getSettings().isExtendedData());
      closeDialog(false);
    }));
  }

  /**
   * Both casts assume the spinner uses a double value factory, as the twelve spinners built in the
   * constructor do; min and max become the allowed edit range.
   */
  private void setSpinnerRange(Spinner spinner, double min, double max) {
    ((SpinnerValueFactory.DoubleSpinnerValueFactory)spinner.getValueFactory()).setMax(max);
    ((SpinnerValueFactory.DoubleSpinnerValueFactory)spinner.getValueFactory()).setMin(min);
  }

  /** Loads the smaller bars covered by the edited bar and clamps them to its new values. */
  private List buildAdjustedBars(Bar bar, MWInstrument instrument) throws MWException {
    // When the bar size needs no adjusting, the bar is stored as is and no smaller bars are
    // loaded.
    int barSize = BarSizeUtil.adjustBarSize(bar.getBarSizeValue(), instrument);
    if (barSize == bar.getBarSizeValue())
      return CollectionUtil.asList(bar);

    // Loads the stored bars of the adjusted size from the bar's start time up to 1000 before its
    // end time; an empty result skips the loop and returns an empty list.
    List<Bar> bars = ServiceHome.getBarsInRange(new DataRequest(null, instrument, barSize, false),
        bar.getStartTime(), bar.getEndTime() - 1000);
    for (Bar b : bars) {
      // First and last are found by reference to the list's ends, so only the first sub-bar takes
      // the new open and only the last takes the new close.
      boolean first = b == bars.get(0);
      boolean last = b == bars.get(bars.size() - 1);
      if (b instanceof Bar3) {
        // Each high and low outside the new range is reset to the range's edge; for example, with
        // a new range of 5 to 10, a sub-bar high of 12 becomes 10 and a low of 4 becomes 5.
        if (first && b.getOpen() != bar.getOpen())
          b.setOpen(bar.getOpen());
        if (b.getHigh() > bar.getHigh() || b.getHigh() < bar.getLow())
          b.setHigh(bar.getHigh());
        if (b.getLow() < bar.getLow() || b.getLow() > bar.getHigh())
          b.setLow(bar.getLow());
        if (last && b.getClose() != bar.getClose())
          b.setClose(bar.getClose());
        // Open and close are then clamped into the sub-bar's own low-to-high span, so a sub-bar
        // with open 11 and new high 10 gets open 10.
        if (b.getOpen() > b.getHigh()) b.setOpen(b.getHigh());
        if (b.getOpen() < b.getLow()) b.setOpen(b.getLow());
        if (b.getClose() > b.getHigh()) b.setClose(b.getHigh());
        if (b.getClose() < b.getLow()) b.setClose(b.getLow());
      } else if (b instanceof Bar2) {
        // Bar3 is tested before Bar2, so only other Bar2 bars reach this branch; ask and bid
        // prices are each clamped with the same first, last and range steps as plain prices.
        if (first && b.getAskOpen() != bar.getAskOpen())
          b.setAskOpen(bar.getAskOpen());
        if (b.getAskHigh() > bar.getAskHigh() || b.getAskHigh() < bar.getAskLow())
          b.setAskHigh(bar.getAskHigh());
        if (b.getAskLow() < bar.getAskLow() || b.getAskLow() > bar.getAskHigh())
          b.setAskLow(bar.getAskLow());
        if (last && b.getAskClose() != bar.getAskClose())
          b.setAskClose(bar.getAskClose());
        if (b.getAskOpen() > b.getAskHigh()) b.setAskOpen(b.getAskHigh());
        if (b.getAskOpen() < b.getAskLow()) b.setAskOpen(b.getAskLow());
        if (b.getAskClose() > b.getAskHigh()) b.setAskClose(b.getAskHigh());
        if (b.getAskClose() < b.getAskLow()) b.setAskClose(b.getAskLow());

        if (first && b.getBidOpen() != bar.getBidOpen())
          b.setBidOpen(bar.getBidOpen());
        if (b.getBidHigh() > bar.getBidHigh() || b.getBidHigh() < bar.getBidLow())
          b.setBidHigh(bar.getBidHigh());
        if (b.getBidLow() < bar.getBidLow() || b.getBidLow() > bar.getBidHigh())
          b.setBidLow(bar.getBidLow());
        if (last && b.getBidClose() != bar.getBidClose())
          b.setBidClose(bar.getBidClose());
        if (b.getBidOpen() > b.getBidHigh()) b.setBidOpen(b.getBidHigh());
        if (b.getBidOpen() < b.getBidLow()) b.setBidOpen(b.getBidLow());
        if (b.getBidClose() > b.getBidHigh()) b.setBidClose(b.getBidHigh());
        if (b.getBidClose() < b.getBidLow()) b.setBidClose(b.getBidLow());
        // After the ask and bid clamping, the sub-bar is adjusted for the instrument; bars of
        // neither type are returned unchanged.
        b.adjustTo(instrument);
      }
    }
    return bars;
  }
}
