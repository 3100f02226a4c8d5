/*
 * Presets the check boxes and pickers from the ticker's current RowFormat in the page's watch
 * list. On OK the ticker's format is replaced by a new one keyed by the ticker's key, with null
 * for any colour whose box is unticked, and the list is saved through
 * WatchListDirectory.updateInline. Each picker is disabled while its box is unticked.
 */
package com.melsanex.platform.ui.watchlist;

import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.RowFormat;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;

/**
 * Sets the colours of a ticker's row in a watch list: a background and a text colour, each used
 * only when its box is ticked. The watch list is saved on OK.
 */
class TickerFormatDialog extends BaseDialog {

  TickerFormatDialog(LiveTicker ticker, WatchListPage page) {
    super(false);
    WatchList watchList = page.getWatchList();
    // current is null for a ticker with no format yet; every use below checks it, so such a ticker
    // opens with both boxes unticked and default picker colours.
    RowFormat current = watchList.getFormat(ticker);
    setTitle(translate("TITLE_TICKER_FORMAT", ticker.getInstrument().getSymbol()));
    setIcon(Icon.PENCIL);

    CheckBox backgroundBox = createCheckBox("LBL_BACKGROUND", current != null && current.getBackground() != null);
    CheckBox foregroundBox = createCheckBox("LBL_FOREGROUND", current != null && current.getForeground() != null);
    ColorPicker backgroundPicker = new ColorPicker(), foregroundPicker = new ColorPicker();
    if (current != null && current.getBackground() != null) backgroundPicker.setValue(current.getBackground());
    if (current != null && current.getForeground() != null) foregroundPicker.setValue(current.getForeground());
    getGrid().addRow(0, backgroundBox, backgroundPicker);
    getGrid().addRow(1, foregroundBox, foregroundPicker);
    setContent(getGrid());

    setButtons(createOkButton(e -> {
      // A fresh format is built instead of editing current, so unticking both boxes stores a
      // format whose two colours are null.
      RowFormat format = new RowFormat(ticker.getKey());
      format.setBackground(backgroundBox.isSelected() ? backgroundPicker.getValue() : null);
      format.setForeground(foregroundBox.isSelected() ? foregroundPicker.getValue() : null);
      watchList.setFormat(format);
      WatchListDirectory.updateInline(watchList);
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> {
      backgroundPicker.setDisable(!backgroundBox.isSelected());
      foregroundPicker.setDisable(!foregroundBox.isSelected());
    });
  }
}
