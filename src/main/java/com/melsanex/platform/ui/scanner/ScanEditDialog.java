/*
 * Edits one scan and writes it back. The constructor starts from the given ScanInfo, or from a new
 * one named "" when null is passed. It loads the scan's stored bar size, watch list, study and
 * condition into the editors and lays them out one per row. studyChosen keeps the study field and
 * the value list in step with the study choice, and both isComplete and save read that study. The
 * updater disables the editors the chosen type does not use and keeps OK disabled until isComplete
 * holds. save replaces the scan's bar sizes, scan list, studies and conditions with the chosen
 * ones, then registers or saves.
 */
package com.melsanex.platform.ui.scanner;

import app.config.StudyConfig;
import app.selsarix.StudyFactory;
import app.window.BaseDialog;

import scan.StudyEntry;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ElliottWaveScanPattern;
import com.melsanex.platform.common.Enums.GartleyScanPattern;
import com.melsanex.platform.common.Enums.Operator;
import com.melsanex.platform.common.Enums.ScanType;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.StudyCondition;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.ValueType;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Study;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * A scan's settings: its name, what it looks for (an Elliott wave, a harmonic pattern, or a study
 * value meeting a condition), the bar size and the watch list scanned. OK writes them to the scan
 * and saves the scans; a scan that is not yet kept is added.
 */
public class ScanEditDialog extends BaseDialog
{
  /**
   * Never null, because a null argument is replaced by a new ScanInfo; save writes into this same
   * object, so the caller's instance is changed in place.
   */
  final ScanInfo scan;
  final TextField nameField;
  final ComboBox<ScanType> typeBox;
  final ComboBox<ElliottWaveScanPattern> ewBox;
  final ComboBox<GartleyScanPattern> gartleyBox;
  final ComboBox<StudyInfo> studyBox;
  final ComboBox<ValueDescriptor> valueBox;
  final ComboBox<Operator> operatorBox;
  final TextField targetField;
  final ComboBox<BarSize> barSizeBox;
  final ComboBox<WatchList> watchListBox;
  /**
   * The study that studyChosen created for the current choice; save stores this instance and its
   * settings, and it is null while no study is chosen.
   */
  private Study study;

  public ScanEditDialog(ScanInfo scan)
  {
    super(false);
    this.scan = scan != null ? scan : new ScanInfo("");
    // Tests the parameter, not the field, so only a null argument gives the new-scan title.
    setTitle(getString(scan == null ? "TITLE_NEW_SCAN" : "TITLE_EDIT_SCAN"));
    nameField = createTextField(this.scan.getName(), 250, true);
    // Defaults for a scan with nothing stored: a study scan, the WAVE3 wave and the XABCD pattern.
    typeBox = createComboBox(ScanType.values(), this.scan.getType() == null ? ScanType.STUDY : this.scan.getType());
    ewBox = createComboBox(ElliottWaveScanPattern.values(), this.scan.getEWPattern() == null ? ElliottWaveScanPattern.WAVE3 : this.scan.getEWPattern());
    gartleyBox = createComboBox(GartleyScanPattern.values(), this.scan.getGartleyPattern() == null ? GartleyScanPattern.XABCD : this.scan.getGartleyPattern());
    studyBox = createComboBox(StudyFactory.getStudies(), null);
    valueBox = createComboBox();
    operatorBox = createComboBox(Operator.values(), Operator.GT);
    targetField = createTextField("0", 80, false);
    // Only the first stored bar size is shown; save replaces the list with the one chosen, so any
    // further bar sizes are dropped on OK.
    barSizeBox = createComboBox(AppSettings.getBarSizes(), CollectionUtil.isEmpty(this.scan.getBarSizes()) ? null : this.scan.getBarSizes().get(0));
    watchListBox = createComboBox(WatchListDirectory.getWatchLists(), null);
    // Entries that are not WatchList are skipped; if there are several watch lists, the last one
    // stays selected.
    for (Object o : this.scan.getScanList()) if (o instanceof WatchList) watchListBox.setValue((WatchList)o);
    // Each entry is cast to StudyEntry and the last one's StudyInfo stays selected; the listener
    // is not yet attached, so studyChosen is called by hand at 131.
    for (Object o : this.scan.getStudies()) studyBox.setValue(((StudyEntry)o).getConfig().getStudyConfig().getStudyInfo());
    studyBox.valueProperty().addListener((ob, o, info) -> studyChosen(info));
    studyChosen(studyBox.getValue());
    // Runs after studyChosen has filled valueBox, so a condition's key can find its descriptor;
    // with several conditions the last one's operator, target and value remain, and an unmatched
    // key leaves the first output selected.
    for (StudyCondition c : this.scan.getConditions()) {
      operatorBox.setValue(c.getOperator());
      targetField.setText(String.valueOf(c.getValue()));
      for (ValueDescriptor v : valueBox.getItems()) if (CollectionUtil.isEqual(v.getKey(), c.getKey())) valueBox.setValue(v);
    }

    int row = 0;
    getGridPane().addRow(row++, createLabel("LBL_NAME"), nameField);
    getGridPane().addRow(row++, createLabel("LBL_SCAN_TYPE"), typeBox);
    getGridPane().addRow(row++, createLabel("LBL_ELLIOTT_WAVE"), ewBox);
    getGridPane().addRow(row++, createLabel("LBL_PATTERN"), gartleyBox);
    getGridPane().addRow(row++, createLabel("LBL_STUDY"), studyBox);
    getGridPane().addRow(row++, createLabel("LBL_VALUE"), valueBox);
    getGridPane().addRow(row++, operatorBox, targetField);
    getGridPane().addRow(row++, createLabel("LBL_BAR_SIZE"), barSizeBox);
    getGridPane().addRow(row++, createLabel("LBL_WATCH_LIST"), watchListBox);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> save()), createCancelButton() });
    // Only a STUDY scan uses the study, value, operator and target editors; the wave and pattern
    // boxes are enabled only for their own type.
    setUpdater(() -> {
      ScanType type = typeBox.getValue();
      ewBox.setDisable(type != ScanType.ELLIOTT_WAVE);
      gartleyBox.setDisable(type != ScanType.GARTLEY);
      studyBox.setDisable(type != ScanType.STUDY);
      valueBox.setDisable(type != ScanType.STUDY);
      operatorBox.setDisable(type != ScanType.STUDY);
      targetField.setDisable(type != ScanType.STUDY);
      getOkButton().setDisable(!isComplete());
    });
  }

  /** A new study's outputs become the values a condition can test. */
  void studyChosen(StudyInfo info)
  {
    // The field becomes whatever StudyFactory.createStudy returns for the choice, so the settings
    // saved later are this study's, not those of the loaded StudyEntry.
    study = info == null ? null : StudyFactory.createStudy(info);
    // Cleared first so that a study without a descriptor, or no study, leaves no values from the
    // previous choice.
    valueBox.getItems().clear();
    if (study != null && study.getRuntimeDescriptor() != null)
      valueBox.getItems().setAll(study.getRuntimeDescriptor().getExportedValues());
    // Preselecting the first output means a study that has outputs always supplies a value for
    // isComplete.
    if (!valueBox.getItems().isEmpty()) valueBox.setValue(valueBox.getItems().get(0));
  }

  /**
   * Every type needs a non-blank name, a bar size and a watch list; a STUDY scan also needs a
   * study, a value and a numeric target, so a target of "abc" keeps OK disabled.
   */
  boolean isComplete()
  {
    if (CollectionUtil.isBlank(nameField.getText()) || barSizeBox.getValue() == null || watchListBox.getValue() == null) return false;
    if (typeBox.getValue() != ScanType.STUDY) return true;
    return study != null && valueBox.getValue() != null && toDouble(targetField.getText()) != null;
  }

  /**
   * Parses the trimmed text, so " 1.5 " gives 1.5; any exception, as from blank or non-numeric
   * text, gives null instead of a number.
   */
  static Double toDouble(String s)
  {
    try { return Double.valueOf(CollectionUtil.trim(s)); }
    catch (Exception e) { return null; }
  }

  void save()
  {
    // Guards save against being called while the editors are incomplete.
    if (!isComplete()) return;
    scan.setName(CollectionUtil.trim(nameField.getText()));
    scan.setType(typeBox.getValue());
    // Both patterns are written whatever the type, so switching type back later finds the last
    // choice.
    scan.setEWPattern(ewBox.getValue());
    scan.setGartleyPattern(gartleyBox.getValue());
    scan.getBarSizes().clear();
    scan.getBarSizes().add(barSizeBox.getValue());
    scan.getScanList().clear();
    scan.getScanList().add(watchListBox.getValue());
    // Cleared for every type, so a scan switched away from STUDY loses its old study and
    // condition.
    scan.getStudies().clear();
    scan.getConditions().clear();
    if (scan.getType() == ScanType.STUDY) {
      // The StudyConfig built from the chosen StudyInfo carries the settings of the study made by
      // studyChosen, and that same study object backs both the entry and the condition.
      StudyConfig config = new StudyConfig(studyBox.getValue());
      config.setSettings(study.getSettings());
      scan.getStudies().add(new StudyEntry(study, config));
      ValueDescriptor value = valueBox.getValue();
      // A descriptor without a type is tested as a double.
      ValueType valueType = value.getType() == null ? ValueType.DOUBLE : value.getType();
      // The target is parsed again; isComplete has already ensured the result is not null.
      scan.getConditions().add(new StudyCondition(study, value.getKey(), valueType, operatorBox.getValue(), toDouble(targetField.getText())));
    }
    // Every field is written before the check, so a scan that is registered here already carries
    // its settings.
    if (!ScanInfo.getAll().contains(scan)) ScanInfo.register(scan);
    else ScanInfo.saveAll();
    closeDialog(false);
  }

  public ScanInfo getScanInfo() { return scan; }
}
