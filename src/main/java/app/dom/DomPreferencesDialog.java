/*
 * Builds a modal dialog for editing one DOM panel's display and order settings. Each control
 * starts from the panel's current value. Update writes the controls back to the panel and closes
 * the dialog. Save Defaults writes the same values to AppSettings and leaves the dialog open. A
 * disable-state binding greys out each of these two buttons while the controls already match its
 * target.
 */
package app.dom;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.service.ServiceHome;

import javafx.stage.Stage;

public class DomPreferencesDialog extends BaseDialog {

  /**
   * The panel must already be in a scene with a window, because the dialog's owner stage is taken
   * from it.
   */
  public DomPreferencesDialog(DomPanel panel) {
    super((Stage)panel.getScene().getWindow(), true);

    setTitle(getString("TITLE_DOM_PREFERENCES"));
    setIcon(Icon.PREFERENCES);

    // Row count starts at the panel's value and is limited to 6 through 999 in steps of 1.
    var rowSpinner = createSpinner(panel.getRowCount(), 6, 999, 1);
    // Passing a null order type asks for the TIF choices for this account and instrument without
    // narrowing them by order type.
    var tifCombo = createComboBox(ServiceHome.getTIFs(panel.getAccount(), panel.getInstrument(), (OrderType)null), panel.getTimeInForce());
    var expiryCombo = createComboBox(ServiceHome.getOrderExpiries(panel.getAccount(), panel.getInstrument()), panel.getOrderExpiry());
    var showOrderTicketCheck = createCheckBox("LBL_DOM_SHOW_QS", panel.isShowQs());
    var orderTicketCheck = createCheckBox("LBL_DOM_ORDER_TICKET", panel.isShowOrderTicket());
    var pipsCheck = createCheckBox("LBL_DOM_USE_PIPS", panel.isUsePips());
    var doubleClickOrderCheck = createCheckBox("LBL_DOM_DOUBLE_CLICK", panel.isDoubleClickOrder());
    var showGridCheck = createCheckBox("LBL_DOM_SHOW_GRID", panel.isShowGrid());
    var showTotalsCheck = createCheckBox("LBL_DOM_SHOW_TOTALS", panel.isShowTotals());
    var showEntryExitCheck = createCheckBox("LBL_DOM_SHOW_ENTRY_EXIT", panel.isShowEntryExit());

    var p = createGridPane();
    p.setPadding(makeInsets(5, 100, 20, 10));

    // The row index only advances when a row is added, so skipped rows leave no gaps; for example,
    // if TIF is unsupported, the expiry row lands at index 1 instead of 2.
    int y = 0;
    p.addRow(y++, createLabel("LBL_DOM_ROWS"), rowSpinner);
    if(ServiceHome.supportsTIF(null)) p.addRow(y++, createLabel("LBL_TIF"), tifCombo);
    if(ServiceHome.supportsExpiry(null)) p.addRow(y++, createLabel("LBL_EXPIRES"), expiryCombo);
    p.addRow(y++, UIUtil.createVerticalSpacer(), showOrderTicketCheck);
    p.addRow(y++, UIUtil.createVerticalSpacer(), orderTicketCheck);
    // The pips option is shown only for cash instruments, yet its checkbox is still created and
    // read by the disable checks below.
    if(panel.getInstrument().isCash())
      p.addRow(y++, UIUtil.createVerticalSpacer(), pipsCheck);
    p.addRow(y++, UIUtil.createVerticalSpacer(), doubleClickOrderCheck);
    p.addRow(y++, UIUtil.createVerticalSpacer(), showGridCheck);
    p.addRow(y++, UIUtil.createVerticalSpacer(), showTotalsCheck);
    if(FeatureFlags.isEntryExitEnabled())
      p.addRow(y++, UIUtil.createVerticalSpacer(), showEntryExitCheck);

    setContent(p);

    // Copies every control into the panel, then closes the dialog.
    addButton("BTN_UPDATE", e-> {
      panel.setTimeInForce((TIF)tifCombo.getValue());
      panel.setOrderExpiry((OrderExpiry)expiryCombo.getValue());
      panel.setRowCount(CollectionUtil.toInt(rowSpinner.getValue()));
      panel.setShowOrderTicket(orderTicketCheck.isSelected());
      panel.setDoubleClickOrder(doubleClickOrderCheck.isSelected());
      panel.setShowQs(showOrderTicketCheck.isSelected());
      panel.setShowGrid(showGridCheck.isSelected());
      panel.setShowTotals(showTotalsCheck.isSelected());
      // entry/exit is being switched on now (was off before)
      boolean entryExitVisible = !panel.isShowEntryExit() && showEntryExitCheck.isSelected();
      // The transition flag is computed before this setter runs, because the setter changes what
      // isShowEntryExit returns.
      panel.setShowEntryExit(showEntryExitCheck.isSelected());
      // Risk display is forced on only on an off-to-on change; if entry/exit was already on, risk
      // visibility is left as it is.
      if(entryExitVisible) panel.setRiskVisible(true);
      // Pips are applied only for cash instruments, matching the condition under which the
      // checkbox is shown.
      if(panel.getInstrument().isCash())
        panel.setUsePips(pipsCheck.isSelected());
      closeDialog(false);
    });

    // Stores the current control values as defaults in AppSettings and does not touch the panel.
    // Because closeDialog is not called here, the dialog stays open.
    var defaultsButton = createButton("BTN_SAVE_DEFAULTS", e-> {
      AppSettings.setDomTIF((TIF)tifCombo.getValue());
      AppSettings.setDomOrderExpiry((OrderExpiry)expiryCombo.getValue());
      AppSettings.setDomRows(CollectionUtil.toInt(rowSpinner.getValue()));
      AppSettings.setDomOrderTicket(orderTicketCheck.isSelected());
      AppSettings.setDomShowQs(showOrderTicketCheck.isSelected());
      AppSettings.setDomShowGrid(showGridCheck.isSelected());
      AppSettings.setDomShowTotals(showTotalsCheck.isSelected());
      AppSettings.setDomShowEntryExit(showEntryExitCheck.isSelected());
      AppSettings.setDomDoubleClick(doubleClickOrderCheck.isSelected());
      if(panel.getInstrument().isCash())
        AppSettings.setDomUsePips(pipsCheck.isSelected());
      refreshState();
    });

    addButtons(okButton, defaultsButton, createCancelButton());

    // okButton is disabled when every control equals the panel's current value, since there is
    // nothing to apply. Combo selections are compared by reference with ==, not equals.
    bindDisableState(()-> {
      okButton.setDisable(CollectionUtil.toInt(rowSpinner.getValue()) == panel.getRowCount() &&
          tifCombo.getSelectionModel().getSelectedItem() == panel.getTimeInForce() &&
          expiryCombo.getSelectionModel().getSelectedItem() == panel.getOrderExpiry() &&
          showOrderTicketCheck.isSelected() == panel.isShowQs() &&
          showGridCheck.isSelected() == panel.isShowGrid() &&
          showTotalsCheck.isSelected() == panel.isShowTotals() &&
          showEntryExitCheck.isSelected() == panel.isShowEntryExit() &&
          orderTicketCheck.isSelected() == panel.isShowOrderTicket() &&
          doubleClickOrderCheck.isSelected() == panel.isDoubleClickOrder() &&
          pipsCheck.isSelected() == panel.isUsePips());

      // The defaults button is disabled when every control already equals the stored AppSettings
      // value. After a save, this makes it grey out until some control is changed again.
      defaultsButton.setDisable(
          CollectionUtil.toInt(rowSpinner.getValue()) == AppSettings.getDomRows() &&
              tifCombo.getSelectionModel().getSelectedItem() == AppSettings.getDomTIF() &&
              expiryCombo.getSelectionModel().getSelectedItem() == AppSettings.getDomOrderExpiry() &&
              showOrderTicketCheck.isSelected() == AppSettings.isDomShowQs() &&
              orderTicketCheck.isSelected() == AppSettings.isDomOrderTicket() &&
              doubleClickOrderCheck.isSelected() == AppSettings.isDomDoubleClick() &&
              showGridCheck.isSelected() == AppSettings.isDomShowGrid() &&
              showTotalsCheck.isSelected() == AppSettings.isDomShowTotals() &&
              showEntryExitCheck.isSelected() == AppSettings.isDomShowEntryExit() &&
              pipsCheck.isSelected() == AppSettings.isDomUsePips());

    });
  }

}
