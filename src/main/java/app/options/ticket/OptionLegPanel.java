/*
 * Builds one leg row of an option order ticket and keeps its MWOrder in step with the row's
 * controls. Each panel writes user edits straight into its own order. Leg 0 leads: its action,
 * expiry and quantity edits are copied onto the other panels in dialog.legs by strategy rules,
 * unless the dialog's custom check box is selected, and action changes on other legs are routed
 * back through leg 0. The updating flag marks programmatic changes so that handlers checking it
 * don't start another round of copying. updateControls pulls order state into the controls, and
 * layoutRow places either controls or read-only labels in the dialog's grid.
 */
package app.options.ticket;

import app.window.QuantityControl;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.ServiceDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;

class OptionLegPanel {
  ComboBox<Enums.OptionStrategy> strategyCombo;
  ComboBox<Enums.OrderAction> actionCombo;
  QuantityControl quantitySelector;
  ComboBox<NameValuePair> expiryCombo;
  ComboBox<NameValuePair> strikeCombo;
  ComboBox<Enums.OptionType> optionTypeCombo;
  Spinner<Double> priceSpinner;
  /**
   * Read-only views of the order; layoutRow shows them on leg 0 instead of the matching editable
   * control when custom mode is off and the strategy does not let that value change.
   */
  Label actionLabel, quantityLabel, expiryLabel, strikeLabel, optionTypeLabel;
  ComboBox<Enums.OrderType> orderTypeCombo;
  ComboBox<Enums.TIF> tifCombo;

  /**
   * Position of this panel in dialog.legs; 0 marks the leading leg, which alone gets the strategy,
   * price, order type and TIF controls in layoutRow.
   */
  int legIndex = 0;
  Enums.OptionStrategy strategy;
  MWOrder order;
  /**
   * True while this panel's controls are being set from code; the action and quantity handlers
   * return early while it is set so the change is not copied to other legs again.
   */
  boolean updating = false;
  final OptionOrderTicket dialog;

  /**
   * The order passed in is kept, not copied, so every handler below edits the dialog's own leg
   * order.
   */
  OptionLegPanel(OptionOrderTicket dlg, int idx0, Enums.OptionStrategy st, MWOrder o) {
    dialog = dlg;
    this.legIndex = idx0;
    this.strategy = st;
    this.order = o;
    // Strike values are formatted with the underlying when the context has one, else with the
    // option itself.
    MWInstrument instr = dialog.context.getUnderlying();
    if (instr == null) {
      instr = o.getInstrument();
    }

    // Initialize all of the controls
    strategyCombo = dialog.createSelectionCombo(Enums.OptionStrategy.values(), st);
    actionCombo = dialog.createCombo(Enums.OrderAction.OPTIONS);
    quantitySelector  = new QuantityControl(order.getInstrument());
    expiryCombo = dialog.createEmptyCombo();
    strikeCombo = dialog.createEmptyCombo();
    optionTypeCombo = dialog.createCombo(Enums.OptionType.values());
    tifCombo = dialog.createEmptyCombo();
    priceSpinner = dialog.createPriceSpinner(o.getTicker(), 0.0);
    priceSpinner.setPrefWidth(dialog.scale(80));

    actionLabel = dialog.leftPaddedLabel(this.order.getAction() + "", 6);
    quantityLabel = dialog.rightPaddedLabel(this.order.format("quantity"), 38);
    expiryLabel = dialog.leftPaddedLabel(BarSizeUtil.formatDate(order.getInstrument().getExpiryTime(), dialog.context.getDateFormat()), 7);
    strikeLabel = dialog.leftPaddedLabel(instr.formatValue(order.getInstrument().getStrikePrice()), 7);
    optionTypeLabel = dialog.leftPaddedLabel(order.getInstrument().getOptionType() + "", 7);

    // Set control values
    ServiceDefinition ms = dialog.getService().getSettings();

    // Instrument and quantity are pushed in again after construction so the selector starts at the
    // order's current quantity.
    quantitySelector.setInstrument(order.getInstrument());
    quantitySelector.setQuantity(this.order.getQuantity());
    BarSizeUtil.loadDates(expiryCombo, dialog.context.getExpiries(), dialog.context.getDateFormat(), false);

    // Filter out some of the order types
    List<Enums.OrderType> list = new ArrayList<>();
    // Keeps only limit, stop and market types, in the order the service settings list them; the
    // price spinner and layoutRow handle just LMT and STP.
    for(Enums.OrderType pt : ms.getOrderTypes()) {
      if (CollectionUtil.isOneOf(pt, Enums.OrderType.LMT, Enums.OrderType.STP, Enums.OrderType.MKT)) {
        list.add(pt);
      }
    }

    orderTypeCombo = dialog.createListCombo((Collection<Enums.OrderType>)list);
    // With no order type chosen yet, TIFs are loaded for a null type; the order type handler
    // reloads them once a type is picked.
    updateTifs(null);

    // Runs before any handler is attached, so the initial setValue calls on the combos cannot
    // trigger strategy, instrument or action updates.
    updateControls();

    // Attach event handlers
    strategyCombo.setOnAction((e) -> dialog.updateStrategy());
    expiryCombo.setOnAction(e -> onExpiryChanged());
    strikeCombo.setOnAction(e -> updateOrderInstrument());
    // A changed call or put type always updates this leg's instrument, but only triggers a
    // strategy re-evaluation when custom mode is off.
    optionTypeCombo.setOnAction(e -> {
      updateOrderInstrument();
      if (dialog.customCheck.isSelected()) return;
      dialog.updateStrategy();
    });
    actionCombo.setOnAction(e -> {
      if (!updating) applyActionToLegs();
    });
    tifCombo.setOnAction(e -> this.order.setTif(tifCombo.getValue()));
    // Only LMT writes the limit price and only STP writes the aux price; for MKT the spinner value
    // is ignored.
    priceSpinner.valueProperty().addListener((e, ov, nv) -> {
      Enums.OrderType pt = this.order.getType();
      if (pt == Enums.OrderType.LMT) this.order.setLimitPrice(CollectionUtil.toFloat(priceSpinner.getValue()));
      if (pt == Enums.OrderType.STP) this.order.setAuxPrice(CollectionUtil.toFloat(priceSpinner.getValue()));
    });
    orderTypeCombo.setOnAction((e) -> {
      // TIFs are reloaded for the new type before the order type is set, and layoutLegs rebuilds
      // the grid because the price column is only laid out for LMT and STP.
      updateTifs((Enums.OrderType)orderTypeCombo.getValue());
      this.order.setType(orderTypeCombo.getValue());
      updateControls();
      dialog.layoutLegs();
    });
    quantitySelector.quantityProperty().addListener((e, ov, nv) -> {
      if (updating) return;
      // The selector's value is rounded to a whole quantity, so 2.6 becomes 3 in the order.
      int qty = (int)Math.round(quantitySelector.getQuantity());
      this.order.setQuantity(qty);
      updateLabels();
      // Copy quantity to the rest of the legs unless custom ratios are in use
      // or the strategy is a back ratio.
      boolean modAllowed = !dialog.customCheck.isSelected() && strategy != Enums.OptionStrategy.BACK_RATIO;
      if (!modAllowed) return;

      for(int i=0; i<dialog.legs.size(); i++) {
        OptionLegPanel phr = dialog.legs.get(i);
        if (phr == this) continue;
        // In a butterfly the middle leg (index 1) carries double quantity; e.g. quantity 5 sets it
        // to 10. Its selector is then set to 5, which its own listener ignores while updating.
        if (i == 1 && strategy == Enums.OptionStrategy.BUTTERFLY) {
          phr.order.setQuantity(qty*2);
        }
        else {
          phr.order.setQuantity(qty);
        }
        phr.updateLabels();
        // The flag is raised on the other leg only, so its own listener skips copying the value
        // back onto this leg.
        phr.updating = true;
        phr.quantitySelector.setQuantity(qty);
        phr.updating = false;
      }
    });
  }

  /**
   * Null checks let this be called on a panel whose controls are not all created.
   */
  void setControlsEnabled(boolean enabled) {
    if (strategyCombo != null) strategyCombo.setDisable(!enabled);
    if (actionCombo !=null) actionCombo.setDisable(!enabled);
    if (quantitySelector !=null) quantitySelector.setDisable(!enabled);
    if (expiryCombo !=null) expiryCombo.setDisable(!enabled);
    if (strikeCombo !=null) strikeCombo.setDisable(!enabled);
    if (optionTypeCombo !=null) optionTypeCombo.setDisable(!enabled);
    if (priceSpinner !=null) priceSpinner.setDisable(!enabled);
    if (orderTypeCombo !=null) orderTypeCombo.setDisable(!enabled);
    if (tifCombo !=null) tifCombo.setDisable(!enabled);
  }


  /**
   * Returns the first list entry not below the given strike, e.g. [90, 95, 100] with 97 gives 100;
   * with 105 nothing matches and 90 is returned; an empty list throws IndexOutOfBoundsException.
   */
  double findStrikeAtOrAbove(List<Double> strikes, double strike) {
    for(double i : strikes) {
      if (i >= strike) return i;
    }
    return strikes.get(0); // none found: fall back to the first strike
  }

  /**
   * Like findStrikeAtOrAbove but the match must also be strictly above maxStrike, e.g. [90, 95,
   * 100] with strike 90 and maxStrike 95 gives 100.
   */
  double findStrikeAbove(List<Double> strikes, double strike, double maxStrike) {
    for(double i : strikes) {
      if (i >= strike && i > maxStrike) return i;
    }
    return strikes.get(0); // none found: fall back to the first strike
  }

  double getStrikePrice() {
    return order.getInstrument().getStrikePrice();
  }

  long getExpiry() {
    return order.getInstrument().getExpiryTime();
  }

  /**
   * The quantity is read before the instrument swap and written back afterwards, so the leg keeps
   * the same whole-number quantity on the new option.
   */
  void applyInstrument(MWInstrument instr) {
    int qty = (int)Math.round(order.getQuantity());
    order.setInstrument(instr);
    order.setQuantity(qty);
    updateControls();
  }

  /**
   * Changes only this leg; unlike applyActionToLegs it never touches other legs, so leg 0 can use
   * it to set followers without recursion.
   */
  void applyAction(Enums.OrderAction action) {
    order.setAction(action);
    updateControls();
  }

  /**
   * Reads the action from actionCombo, so a caller that sets the order first must run
   * updateControls, as applyAction does, before calling this.
   */
  void applyActionToLegs() {
    try {
      updating = true;
      Enums.OrderAction action = actionCombo.getValue();
      order.setAction(action);
      if (dialog.customCheck.isSelected()) return;

      // Another leg mirrors its action onto the first leg, which then updates the rest: the first
      // leg takes the reverse where the strategy gives this leg the first leg's reverse
      if (legIndex > 0) {
        OptionLegPanel rw1 = dialog.legs.get(0);
        rw1.applyAction(action);
        rw1.applyActionToLegs();
        if (order.getAction() != action) {
          rw1.applyAction(action.reverse());
          rw1.applyActionToLegs();
        }
        return;
      }

      // Update the rest of the legs
      OptionLegPanel rw2 = dialog.legs.get(1);
      OptionLegPanel rw3 = dialog.legs.size() < 3 ? null : dialog.legs.get(2);
      OptionLegPanel rw4 = dialog.legs.size() < 4 ? null : dialog.legs.get(3);

      // Each case gives the follower legs either leg 0's action or its reverse, e.g. VERTICAL
      // reverses leg 1 while STRADDLE copies it.
      switch (strategy) {
        case DIAGONAL:
        case BACK_RATIO:
        case VERTICAL:
        case CALENDAR:
        case SYNTHETIC:
          rw2.applyAction(action.reverse());
          break;
        case STRANGLE:
        case STRADDLE:
          rw2.applyAction(action);
          break;
        case BUTTERFLY:
          rw2.applyAction(action.reverse());
          rw3.applyAction(action);
          break;
        case CONDOR:
        case IRON_CONDOR:
        case VERTICAL_ROLL:
          rw2.applyAction(action.reverse());
          rw3.applyAction(action.reverse());
          rw4.applyAction(action);
          break;
        case DOUBLE_CALENDAR:
        case DOUBLE_DIAGONAL:
          rw2.applyAction(action);
          rw3.applyAction(action.reverse());
          rw4.applyAction(action.reverse());
          break;
      }
    }
    finally {
      updating = false;
    }
  }

  /**
   * The unchanged-expiry check stops a reload when updateControls re-selects the date this leg
   * already has.
   */
  void onExpiryChanged() {
    NameValuePair nvp = expiryCombo.getValue();
    if (nvp == null) return;
    long expiry = CollectionUtil.toLong(nvp.getValue());
    if (expiry == order.getInstrument().getExpiryTime()) return; // same expiry
    try {
      updating = true;
      // Strikes are reloaded for the new expiry before the order's instrument is rebuilt from the
      // combos.
      loadStrikes(expiry);

      updateOrderInstrument(); // update strike and option type changes

      // Update the other legs to match this one
      if (CollectionUtil.isOneOf(strategy, Enums.OptionStrategy.CALENDAR, Enums.OptionStrategy.DIAGONAL)) return;
      if (dialog.customCheck.isSelected()) return;

      // Read after updateOrderInstrument, so this is already the instrument for the new expiry.
      MWInstrument old = order.getInstrument();
      String ticker = dialog.context.getSymbol();
      List<Double> strikes = dialog.getService().getStrikes(ticker, old.getType(), null, expiry);
      // Position of this leg's strike in the new expiry's list, or -1 when it is not listed.
      int idx = strikes.indexOf(old.getStrikePrice());

      // Leg 0 moves the other legs to its new expiry; STRADDLE and SYNTHETIC put leg 1 on the same
      // strike with the opposite option type, and the other cases keep each leg's strike snapped
      // to the first listed strike at or above it.
      if (legIndex == 0 && dialog.legs.size() > 1) {
        OptionLegPanel rw2 = dialog.legs.get(1);
        OptionLegPanel rw3 = dialog.legs.size() < 3 ? null : dialog.legs.get(2);
        OptionLegPanel rw4 = dialog.legs.size() < 4 ? null : dialog.legs.get(3);
        switch (strategy) {
          case VERTICAL:
            if (idx+1 >= strikes.size()) {
              int lastIdx = strikes.size()-2;
            }
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            break;
          case SYNTHETIC:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType().reverse(), old.getStrikePrice(), old.getExpiryTime()));
            break;
          case STRANGLE:
            double idxM1 = idx < 1 ? 1 : idx;
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType().reverse(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            break;
          case STRADDLE:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType().reverse(), old.getStrikePrice(), old.getExpiryTime()));
            break;
          case BUTTERFLY:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            rw3.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw3.getStrikePrice()), old.getExpiryTime()));
            break;
          case IRON_CONDOR:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            rw3.applyInstrument(dialog.findInstrument(old.getOptionType().reverse(), findStrikeAtOrAbove(strikes, rw3.getStrikePrice()), old.getExpiryTime()));
            rw4.applyInstrument(dialog.findInstrument(old.getOptionType().reverse(), findStrikeAtOrAbove(strikes, rw4.getStrikePrice()), old.getExpiryTime()));
            break;
          case CONDOR:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            rw3.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw3.getStrikePrice()), old.getExpiryTime()));
            rw4.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw4.getStrikePrice()), old.getExpiryTime()));
            break;
          case VERTICAL_ROLL:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAbove(strikes, rw2.getStrikePrice(), old.getStrikePrice()), old.getExpiryTime()));
            break;
          case DOUBLE_DIAGONAL:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            break;
          case DOUBLE_CALENDAR:
            rw2.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAtOrAbove(strikes, rw2.getStrikePrice()), old.getExpiryTime()));
            break;
        }
      }
      else if (legIndex == 2) {
        OptionLegPanel rw4 = dialog.legs.size() < 4 ? null : dialog.legs.get(3);
        switch (strategy) {
          case VERTICAL_ROLL:
            rw4.applyInstrument(dialog.findInstrument(old.getOptionType(), findStrikeAbove(strikes, rw4.getStrikePrice(), old.getStrikePrice()), old.getExpiryTime()));
            break;
        }
      }
    }
    catch(Exception ex) {
      // Any failure, such as an empty strike list, is printed and leaves already updated legs as
      // they are.
      ex.printStackTrace();
    }
    finally {
      updating = false;
    }
  }

  /**
   * Rebuilds every label from the order so labels follow changes made by other legs.
   */
  void updateLabels() {
    actionLabel.setText(this.order.getAction() + "");
    quantityLabel.setText(this.order.format("quantity"));
    expiryLabel.setText(BarSizeUtil.formatDate(order.getInstrument().getExpiryTime(), dialog.context.getDateFormat()));
    MWInstrument instr = dialog.context.getUnderlying();
    if (instr == null) {
      instr = order.getInstrument();
    }
    strikeLabel.setText(instr.formatValue(order.getInstrument().getStrikePrice()));
    optionTypeLabel.setText(order.getInstrument().getOptionType() + "");
  }

  /**
   * Boxed expiry from the caller is passed straight to the strike lookup; the option type comes
   * from the underlying's type.
   */
  void loadStrikes(Long expiry) {
    try {
      MWInstrument instr = dialog.context.getUnderlying();
      if (instr == null) {
        instr = order.getInstrument();
      }
      // The previous strike is remembered before the items are replaced so selectNearest can
      // reselect it, or the closest strike, in the new list.
      NameValuePair nvp = strikeCombo.getValue();
      Double selStrike = nvp == null ? null : (Double)nvp.getValue();
      List<Double> strikes = dialog.getService().getStrikes(dialog.context.getSymbol(), instr.getType().getOptionType(), null, expiry);
      List<NameValuePair> list = new ArrayList<>();
      for(Double strike: strikes) {
        list.add(new NameValuePair(instr.formatValue(strike), strike));
      }
      strikeCombo.getItems().setAll(list);
      // Reselect the previous strike
      OptionOrderTicket.selectNearest(strikeCombo, selStrike);
    }
    catch(Exception ex) {
      // On failure the combo keeps its old strike items.
      ex.printStackTrace();
    }
  }

  void updateOrderInstrument() {
    // Builds the instrument from the current expiry, strike and type selections, so all three
    // combos need a value before this runs.
    long expiry = CollectionUtil.toLong(expiryCombo.getValue().getValue());
    double strike = CollectionUtil.toDouble(strikeCombo.getValue().getValue());
    Enums.OptionType otype = optionTypeCombo.getValue();
    MWInstrument instr = dialog.findInstrument(otype, strike, expiry);
    if (instr == null) {
      CollectionUtil.log.warning("OptionOrderDialog::updateOrderInstrument() option not found! " + expiryCombo.getValue() + " " + strikeCombo.getValue() + " " + otype);
    }
    order.setInstrument(instr);
    // The dialog summary is refreshed after every instrument change, including one where no option
    // was found.
    dialog.refreshSummary();
  }

  void updateControls() {
    if (order == null) return;
    MWInstrument instrument = order.getInstrument();
    // The flag is raised while combo values are set so that action events fired by setValue don't
    // copy values to other legs.
    updating = true;
    actionCombo.setValue(order.getAction());
    orderTypeCombo.setValue(order.getType());
    tifCombo.setValue(order.getAdjustedTif());
    // Only LMT and STP carry a price for the spinner; for MKT it keeps its last value.
    switch (order.getType()) {
      case LMT: priceSpinner.getValueFactory().setValue((double)order.getAdjustedLimitPrice()); break;
      case STP: priceSpinner.getValueFactory().setValue((double)order.getAdjustedAuxPrice()); break;
    }
    BarSizeUtil.selectDate(expiryCombo, instrument.getExpiryTime(), dialog.context.getDateFormat());
    // Strikes are loaded for the order's expiry before its strike is selected, so the strike
    // exists in the combo.
    loadStrikes(order.getInstrument().getExpiryTime());
    OptionOrderTicket.selectNearest(strikeCombo, instrument.getStrikePrice());
    optionTypeCombo.setValue(instrument.getOptionType());
    updateLabels();
    updating = false;
  }

  void updateTifs(Enums.OrderType ptype) {
    // The current TIF is passed on so setComboItems can keep it selected if the new list still
    // offers it.
    Enums.TIF ctif = tifCombo.getValue();
    ServiceDefinition ms = dialog.getService().getSettings();
    if (ms == null) return;
    Collection<Enums.TIF> tifs = ms.getTifs(null, ptype);
    UIUtil.setComboItems(tifCombo, new ArrayList(tifs), ctif);
  }

  void layoutRow(GridPane grid, int row) {
    // Leg 0 holds the shared controls; other legs get empty labels in those columns so the columns
    // line up.
    boolean simple = legIndex == 0;
    int col = 0;
    boolean cust = dialog.customCheck.isSelected();
    grid.add(simple ? strategyCombo : dialog.createLabel(""), col++, row);
    grid.add(simple && !cust ? actionLabel : actionCombo, col++, row);
    grid.add(simple && !cust && !strategy.modifyQty(legIndex) ? quantityLabel : quantitySelector, col++, row);
    grid.add(simple && !cust && !strategy.modifyExpireDate(legIndex) ? expiryLabel : expiryCombo, col++, row);
    grid.add(simple && !cust && !strategy.modifyStrike(legIndex) ? strikeLabel : strikeCombo, col++, row);
    grid.add(simple && !cust ? optionTypeLabel : optionTypeCombo, col++, row);
    Enums.OrderType otype = orderTypeCombo.getValue();
    // The price column is added only for LMT and STP, so for MKT the order type and TIF cells
    // shift one column left.
    switch(otype) {
      case LMT:
      case STP: grid.add(simple ? priceSpinner : dialog.createLabel(""), col++, row); break;
    }
    grid.add(simple ? orderTypeCombo : dialog.createLabel(""), col++, row);
    grid.add(simple ? tifCombo : dialog.createLabel(""), col++, row);
  }

}
