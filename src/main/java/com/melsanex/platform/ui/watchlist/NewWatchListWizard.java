package com.melsanex.platform.ui.watchlist;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.WatchListObserver;
import com.melsanex.platform.databean.GroupInfo;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import java.util.ArrayList;

import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

/**
 * Creates a watch list: its name (one no other list has) and, where quote sheets are enabled,
 * whether it is a plain list or a quote sheet of groups. OK saves the new, empty list and hands it
 * to the window that opened the wizard, which shows it.
 */
public class NewWatchListWizard extends BaseDialog {
  private final TextField nameField;
  private final RadioButton quoteSheetButton;

  public NewWatchListWizard() {
    super(false);
    setTitle(translate("TITLE_NEW_WATCH_LIST"));
    setIcon(Icon.GRID);
    setMessage("MSG_NEW_WATCH_LIST", 400);
    nameField = createTextField("", 250, true);
    ToggleGroup type = new ToggleGroup();
    RadioButton listButton = new RadioButton(translate("LBL_WATCH_LIST"));
    quoteSheetButton = new RadioButton(translate("LBL_QUOTE_SHEET"));
    listButton.setToggleGroup(type);
    quoteSheetButton.setToggleGroup(type);
    listButton.setSelected(true);

    GridPane grid = getGridPane();
    grid.addRow(0, createLabel("LBL_NAME"), nameField);
    if (FeatureFlags.isQuoteSheetEnabled()) grid.addRow(1, createLabel("LBL_TYPE"), createRow(listButton, quoteSheetButton));

    setButtons(createOkButton(e -> {
      WatchList wl = new WatchList();
      wl.setName(getName());
      wl.setQuoteSheet(quoteSheetButton.isSelected());
      // A quote sheet's tickers go into its groups: it starts with one
      if (wl.isQuoteSheet()) wl.addGroup(new GroupInfo("Default", new ArrayList()));
      WatchListDirectory.register(wl);
      if (getOwnerStage() instanceof WatchListObserver) ((WatchListObserver)getOwnerStage()).onWatchListChanged(wl);
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> okButton.setDisable(CollectionUtil.isBlank(getName()) || WatchListDirectory.get(getName()) != null));
    setInitialFocus(nameField);
  }

  /** The trimmed name typed */
  public String getName() { return CollectionUtil.trim(nameField.getText()); }
}
