/*
 * Settings page that lists trading hours definitions in a table and lets the user add, edit and
 * delete them. The table holds clones of the registered definitions. Add and edit go through
 * TradingHoursDialog and change the table only when the dialog is not cancelled. save rebuilds the
 * TradingHours registry from the non-built-in rows and deletes stored definitions whose names no
 * longer appear.
 */
package ui.settings;

import app.columns.TradingHoursColumns;
import app.columns.ColumnSet;
import app.export.TradingHoursDialog;
import config.ConfigHost;
import config.SettingsPage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.databean.TradingHours;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class TradingHoursPage extends SettingsPage {
  private Button editButton, addButton, deleteButton;
  private TableView hoursTable;

  public TradingHoursPage(ConfigHost owner) {
    super(owner, "TITLE_TRADING_HOURS", "MSG_TRADING_HOURS");
  }

  @Override
  protected void buildContent() {
    addButton = createButton(Icon.PLUS, e -> {
      // The dialog fills in the new definition, and it is appended only if the dialog was not
      // cancelled.
      TradingHours hours = new TradingHours();
      TradingHoursDialog dialog = new TradingHoursDialog(hours);
      dialog.showAndWait();
      if (dialog.isCancelled()) return;
      hoursTable.getItems().add(hours);
      fireChanged();
    });
    editButton = createButton(Icon.PENCIL, e -> editSelectedHours());
    deleteButton = createButton(Icon.DELETE, e -> {
      // With nothing selected, getSelectedHours gives null and nothing is removed.
      hoursTable.getItems().remove(getSelectedHours());
    });

    ToolBar controlBar = new ToolBar(addButton, editButton, deleteButton);
    addContent(controlBar);

    ColumnSet cs = new ColumnSet();
    cs.add(TradingHoursColumns.LABEL);
    cs.add(TradingHoursColumns.BUILT_IN);

    hoursTable = new TableView();
    hoursTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    hoursTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    hoursTable.setPlaceholder(new Label(translate("LBL_NO_TRADING_HOURS")));
    hoursTable.setPrefWidth(scaledSize(500));
    GridPane.setVgrow(hoursTable, Priority.ALWAYS);
    cs.apply(hoursTable);
    List hoursList = new ArrayList();
    // Clones keep the registered definitions untouched until save.
    for (TradingHours hours : (List<TradingHours>)TradingHours.getAll()) hoursList.add(hours.clone());
    hoursTable.getItems().setAll(hoursList);
    addContent(hoursTable);

    hoursTable.getSelectionModel().selectedItemProperty().addListener((v,o,n) -> refreshEnabled());
    hoursTable.setOnMouseClicked(e -> { if (e.getClickCount()==2) editSelectedHours(); });
  }

  /**
   * Edits a clone, so cancelling leaves the row as it was. On OK the original row is replaced by
   * the copy, which lands at the end of the table.
   */
  private void editSelectedHours() {
    TradingHours hours = getSelectedHours();
    if (hours == null) return;
    TradingHours copy = hours.clone();
    TradingHoursDialog dialog = new TradingHoursDialog(copy);
    dialog.showAndWait();
    if (dialog.isCancelled()) return;
    hoursTable.getItems().remove(hours);
    hoursTable.getItems().add(copy);
    fireChanged();
  }

  @Override
  protected void save() {
    // Originals are indexed by name before the registry is cleared, so deletions can be found
    // afterward. Built-in rows are not registered again here.
    Map orignames = new HashMap();
    for (TradingHours orig : (List<TradingHours>)TradingHours.getAll()) orignames.put(orig.getName(), orig);

    TradingHours.clear();
    for(Object obj : hoursTable.getItems()) {
      TradingHours hours = (TradingHours)obj;
      if (hours.isBuiltIn()) continue;
      TradingHours.register(hours);
    }
    // delete the stored hours that are no longer registered
    for (String name : (Set<String>)orignames.keySet()) {
      if (TradingHours.get(name) == null) {
        try { ((TradingHours)orignames.get(name)).delete(); } catch(Exception e) {e.printStackTrace();}
      }
    }
    AppSettings.saveOption(ConfigOption.TRADING_HOURS);
  }

  @Override
  protected boolean hasChanges() {
    // A size difference means changes. Otherwise each row must equal the registered definition
    // with the same name.
    if (hoursTable.getItems().size() != TradingHours.getAll().size()) return true;
    for (Object obj : hoursTable.getItems()) {
      TradingHours hours = (TradingHours)obj;
      TradingHours orig = TradingHours.get(hours.getName());
      if (orig == null || !orig.equals(hours)) return true;
    }
    return false;
  }

  TradingHours getSelectedHours() {
    List selected = hoursTable.getSelectionModel().getSelectedItems();
    // Single selection mode makes the first selected item the only one; an empty selection gives
    // null.
    if (CollectionUtil.isEmpty(selected)) return null;
    return (TradingHours)selected.get(0);
  }

  @Override
  public void refreshEnabled() {
    // Built-in definitions can be edited but not deleted. Without a selection, both buttons are
    // off.
    TradingHours selected = getSelectedHours();
    if (selected == null) {
      editButton.setDisable(true);
      deleteButton.setDisable(true);
    } else {
      deleteButton.setDisable(selected.isBuiltIn());
      editButton.setDisable(false);
    }
  }
}
