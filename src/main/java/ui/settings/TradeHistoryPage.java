/*
 * Settings page for how trade history is drawn: a display mode, a set of show flags and a maximum
 * trade count. buildContent loads every control from AppSettings, hasChanges compares each control
 * with its stored value, and save writes all of them back. refreshEnabled disables most of the
 * flag boxes unless the mode is ENTRY_EXIT.
 */
package ui.settings;

import config.ConfigHost;
import config.SettingsPage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.TradeHistoryDisplay;
import com.melsanex.platform.service.ServiceHome;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

public class TradeHistoryPage extends SettingsPage {
  private ComboBox displayCombo;
  private CheckBox showQuantityBox, showPriceBox, showPipsBox, showPnlBox,
      showHoverBox, showLabelsBox, showLinesBox, showIndicatorsBox;
  private Spinner maxTradesSpinner;

  public TradeHistoryPage(ConfigHost co) {
    super(co, "TITLE_TRADE_HISTORY", "MSG_TRADE_HISTORY");
  }

  @Override
  protected void buildContent() {
    displayCombo = createComboBox(TradeHistoryDisplay.values(), AppSettings.getTradeHistoryDisplay());

    showQuantityBox = createCheckBox("LBL_SHOW_QUANTITY", AppSettings.isShowQuantity());
    showPriceBox = createCheckBox("LBL_SHOW_PRICE", AppSettings.isShowPrice());
    showPnlBox = createCheckBox("LBL_SHOW_PNL", AppSettings.isShowPnl());
    showPipsBox = createCheckBox("LBL_SHOW_PIPS", AppSettings.isShowPips());
    showHoverBox = createCheckBox("LBL_SHOW_HOVER", AppSettings.isShowHover());
    showLabelsBox = createCheckBox("LBL_SHOW_LABELS", AppSettings.isShowLabels());
    showIndicatorsBox = createCheckBox("LBL_SHOW_TH_INDICATORS", AppSettings.isShowIndicators());
    showLinesBox = createCheckBox("LBL_SHOW_TH_LINES", AppSettings.isShowLines());
    maxTradesSpinner = createSpinner(AppSettings.getMaxTradeHistory(), 50, 100000, 10);

    addRow("LBL_DISPLAY_MODE", displayCombo);
    addRow("", showQuantityBox);
    addRow("", showPriceBox);
    // The PnL and pips boxes appear only while a broker is connected. When hidden they still hold
    // their loaded values, so save writes those back unchanged and hasChanges sees no difference
    // for them.
    if (ServiceHome.isBrokerConnected()) {
      addRow("", showPnlBox);
      addRow("", showPipsBox);
    }
    addRow("", showHoverBox);
    addRow("", showLabelsBox);
    addRow("", showIndicatorsBox);
    addRow("", showLinesBox);
    addRow("LBL_MAX_TRADE_HISTORY", maxTradesSpinner);
  }

  @Override
  protected void save() {
    // Every flag is written, whether or not its box is shown. The spinner value goes through
    // CollectionUtil.toInt before it is stored.
    AppSettings.setTradeHistoryDisplay((TradeHistoryDisplay)displayCombo.getValue());
    AppSettings.setShowQuantity(showQuantityBox.isSelected());
    AppSettings.setShowPrice(showPriceBox.isSelected());
    AppSettings.setShowPips(showPipsBox.isSelected());
    AppSettings.setShowPnl(showPnlBox.isSelected());
    AppSettings.setShowHover(showHoverBox.isSelected());
    AppSettings.setShowLabels(showLabelsBox.isSelected());
    AppSettings.setShowLines(showLinesBox.isSelected());
    AppSettings.setShowIndicators(showIndicatorsBox.isSelected());
    AppSettings.setMaxTradeHistory(CollectionUtil.toInt(maxTradesSpinner.getValue()));
  }

  @Override
  protected boolean hasChanges() {
    // The mode is compared by reference, which works for enum constants. Any single differing
    // control makes the page dirty.
    return displayCombo.getValue() != AppSettings.getTradeHistoryDisplay()
        || showQuantityBox.isSelected()!=AppSettings.isShowQuantity()
        || showPriceBox.isSelected()!=AppSettings.isShowPrice()
        || showPipsBox.isSelected() != AppSettings.isShowPips()
        || showPnlBox.isSelected() != AppSettings.isShowPnl()
        || showHoverBox.isSelected() != AppSettings.isShowHover()
        || showLinesBox.isSelected() != AppSettings.isShowLines()
        || showIndicatorsBox.isSelected() != AppSettings.isShowIndicators()
        || showLabelsBox.isSelected() != AppSettings.isShowLabels()
        || CollectionUtil.toInt(maxTradesSpinner.getValue()) != AppSettings.getMaxTradeHistory();
  }

  @Override
  public void refreshEnabled() {
    // Outside ENTRY_EXIT the quantity, price, PnL, pips, labels, lines and indicator boxes are
    // disabled; the hover box stays enabled in every mode.
    boolean entryExit = displayCombo.getValue()==TradeHistoryDisplay.ENTRY_EXIT;
    showQuantityBox.setDisable(!entryExit);
    showPriceBox.setDisable(!entryExit);
    showPnlBox.setDisable(!entryExit);
    showPipsBox.setDisable(!entryExit);
    showLabelsBox.setDisable(!entryExit);
    showLinesBox.setDisable(!entryExit);
    showIndicatorsBox.setDisable(!entryExit);
    // The spinner follows only the page's own disabled state, not the display mode.
    maxTradesSpinner.setDisable(isDisable());
  }
}
