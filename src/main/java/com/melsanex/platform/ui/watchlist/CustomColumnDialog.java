package com.melsanex.platform.ui.watchlist;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.FormatRule;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

/**
 * Edits a custom column: its name and the rules that colour its cells (a value above, below or
 * equal to a threshold gets the rule's colours; the first rule that matches wins). A column not yet
 * stored is added on OK.
 */
class CustomColumnDialog extends BaseDialog {

  CustomColumnDialog(CustomColumn column) {
    super(true);
    setTitle(translate("TITLE_CUSTOM_COLUMN", column.getName() == null ? "" : column.getName()));
    setIcon(Icon.PENCIL);

    TextField nameField = createTextField(column.getName() == null ? "" : column.getName(), 250, true);
    ListView ruleList = createListView(400, 150, false);
    ruleList.getItems().setAll(column.getRules());
    ruleList.setCellFactory(lv -> new javafx.scene.control.ListCell() {
      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        FormatRule rule = (FormatRule)item;
        setText(empty || rule == null ? "" : rule.getComparison() + " " + CollectionUtil.formatDouble(rule.getThreshold()));
        setStyle(empty || rule == null || rule.getBackground() == null ? "" : "-fx-background-color: " + UIUtil.toCssRgb(rule.getBackground()) + ";");
      }
    });

    ComboBox comparisonCombo = createComboBox(FormatRule.Comparison.values(), FormatRule.Comparison.ABOVE);
    TextField thresholdField = createNumberField(0, true);
    ColorPicker backgroundPicker = new ColorPicker(Color.LIGHTGREEN), foregroundPicker = new ColorPicker(Color.BLACK);
    var addRuleButton = createButton("BTN_ADD", e -> ruleList.getItems().add(new FormatRule((FormatRule.Comparison)comparisonCombo.getValue(),
        CollectionUtil.parseDouble(thresholdField.getText()), backgroundPicker.getValue(), foregroundPicker.getValue())));
    var removeRuleButton = createButton("BTN_REMOVE", e -> ruleList.getItems().removeAll(ruleList.getSelectionModel().getSelectedItems()));

    getGrid().addRow(0, createLabel("LBL_NAME"), nameField);
    getGrid().add(ruleList, 0, 1, 2, 1);
    getGrid().add(createRow(comparisonCombo, thresholdField, backgroundPicker, foregroundPicker, addRuleButton, removeRuleButton), 0, 2, 2, 1);
    setContent(getGrid());

    setButtons(createOkButton(e -> {
      column.setName(CollectionUtil.trim(nameField.getText()));
      List rules = new ArrayList(ruleList.getItems());
      column.getRules().clear();
      column.getRules().addAll(rules);
      CustomColumn.update(column);
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> {
      okButton.setDisable(CollectionUtil.isBlank(nameField.getText()));
      removeRuleButton.setDisable(ruleList.getSelectionModel().getSelectedItems().isEmpty());
    });
    setInitialFocus(nameField);
  }
}
