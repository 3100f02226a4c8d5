/*
 * Fills the form from the column's current name, study, value key, bar size and rules, and keeps
 * the value list in step with the chosen study. Nothing is written to the column before OK. On OK
 * the name, the rules, a study config with the chosen bar size and the chosen value key are set on
 * the column, which is then stored through CustomColumn.update.
 */
package com.melsanex.platform.ui.watchlist;

import app.config.StudyConfig;
import app.selsarix.StudyFactory;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.FormatRule;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Study;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

/**
 * Edits a custom column: its name, the study output it shows (the study, which of its values, and
 * the bar size it is worked out on) and the rules that colour its cells (a value above, below or
 * equal to a threshold gets the rule's colours; the first rule that matches wins). A column not yet
 * stored is added on OK.
 */
class CustomColumnDialog extends BaseDialog {
  final ComboBox<StudyInfo> studyBox;
  final ComboBox<NameValuePair> valueBox = createComboBox();
  final ComboBox<BarSize> barSizeBox;

  CustomColumnDialog(CustomColumn column) {
    super(true);
    setTitle(translate("TITLE_CUSTOM_COLUMN", column.getName() == null ? "" : column.getName()));
    setIcon(Icon.PENCIL);

    TextField nameField = createTextField(column.getName() == null ? "" : column.getName(), 250, true);
    StudyConfig config = column.getStudy();
    studyBox = createComboBox(StudyFactory.getStudies(), config == null ? null : config.getStudyInfo());
    // With no stored study or no bar size, the box starts at the bar size BarSize.getBarSize(1440)
    // returns.
    barSizeBox = createComboBox(AppSettings.getBarSizes(), config == null || config.getBarSize() == null ? BarSize.getBarSize(1440) : config.getBarSize());
    // A study picked later rebuilds the value list with no key, so its first output is chosen; the
    // direct call below passes the stored key, so an existing column reopens on its saved output.
    studyBox.valueProperty().addListener((o, old, info) -> studyChosen(info, null));
    studyChosen(studyBox.getValue(), column.getValueKey());
    ListView ruleList = createListView(400, 150, false);
    // setAll copies the column's rules into the list's own items, so adding and removing rules
    // here leaves the column's list alone until OK.
    ruleList.getItems().setAll(column.getRules());
    ruleList.setCellFactory(lv -> new javafx.scene.control.ListCell() {
      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        FormatRule rule = (FormatRule)item;
        // Cells are reused, so an empty cell must reset both its text and its style; a filled one
        // shows the comparison and threshold on the rule's background colour.
        setText(empty || rule == null ? "" : rule.getComparison() + " " + CollectionUtil.formatDouble(rule.getThreshold()));
        setStyle(empty || rule == null || rule.getBackground() == null ? "" : "-fx-background-color: " + UIUtil.toCssRgb(rule.getBackground()) + ";");
      }
    });

    ComboBox comparisonCombo = createComboBox(FormatRule.Comparison.values(), FormatRule.Comparison.ABOVE);
    TextField thresholdField = createNumberField(0, true);
    ColorPicker backgroundPicker = new ColorPicker(Color.LIGHTGREEN), foregroundPicker = new ColorPicker(Color.BLACK);
    // The new rule takes the comparison, the parsed threshold text and both colours shown at the
    // moment Add is pressed.
    var addRuleButton = createButton("BTN_ADD", e -> ruleList.getItems().add(new FormatRule((FormatRule.Comparison)comparisonCombo.getValue(),
        CollectionUtil.parseDouble(thresholdField.getText()), backgroundPicker.getValue(), foregroundPicker.getValue())));
    var removeRuleButton = createButton("BTN_REMOVE", e -> ruleList.getItems().removeAll(ruleList.getSelectionModel().getSelectedItems()));

    getGrid().addRow(0, createLabel("LBL_NAME"), nameField);
    getGrid().addRow(1, createLabel("LBL_STUDY"), studyBox);
    getGrid().addRow(2, createLabel("LBL_VALUE"), valueBox);
    getGrid().addRow(3, createLabel("LBL_BAR_SIZE"), barSizeBox);
    getGrid().add(ruleList, 0, 4, 2, 1);
    getGrid().add(createRow(comparisonCombo, thresholdField, backgroundPicker, foregroundPicker, addRuleButton, removeRuleButton), 0, 5, 2, 1);
    setContent(getGrid());

    setButtons(createOkButton(e -> {
      column.setName(CollectionUtil.trim(nameField.getText()));
      // The column's rules are replaced wholesale in list order, which is the order the rules are
      // tried in, the first match winning.
      List rules = new ArrayList(ruleList.getItems());
      column.getRules().clear();
      column.getRules().addAll(rules);
      StudyInfo info = studyBox.getValue();
      // A study kept keeps its settings; another one starts from its defaults
      StudyConfig study = config != null && info == config.getStudyInfo() ? config : StudyFactory.createConfig(StudyFactory.createStudy(info));
      study.setBarSize(barSizeBox.getValue());
      column.setStudy(study);
      // The chosen entry's value is the output's key string; the updater disables OK while no
      // value is chosen, so getValue is not null here.
      column.setValueKey((String)valueBox.getValue().getValue());
      CustomColumn.update(column);
      closeDialog(false);
    }), createCancelButton());
    setUpdater(() -> {
      // A study with no exported values leaves the value box empty, so a column on such a study
      // cannot be saved.
      okButton.setDisable(CollectionUtil.isBlank(nameField.getText()) || valueBox.getValue() == null);
      removeRuleButton.setDisable(ruleList.getSelectionModel().getSelectedItems().isEmpty());
    });
    setInitialFocus(nameField);
  }

  /** The outputs of the study chosen are the values offered; the one of the key (else the first) is chosen. */
  private void studyChosen(StudyInfo info, String key) {
    // A fresh study instance is made only to read its runtime descriptor's exported values.
    Study study = info == null ? null : StudyFactory.createStudy(info);
    valueBox.getItems().clear();
    // The value is cleared first so that a key not found among the new outputs falls through to
    // the first item below.
    valueBox.setValue(null);
    if (study != null && study.getRuntimeDescriptor() != null)
      for (Object o : study.getRuntimeDescriptor().getExportedValues()) {
        ValueDescriptor vd = (ValueDescriptor)o;
        valueBox.getItems().add(new NameValuePair(vd.getLabel(), vd.getKeyAsString()));
        // On a match the item just added, the last one in the list, becomes the value.
        if (vd.getKeyAsString().equals(key)) valueBox.setValue(valueBox.getItems().get(valueBox.getItems().size() - 1));
      }
    // With outputs keyed A and B, key B chooses B, a null or unknown key chooses A, and a study
    // with no outputs leaves the value null.
    if (valueBox.getValue() == null && !valueBox.getItems().isEmpty()) valueBox.setValue(valueBox.getItems().get(0));
  }
}
