package app.dialog;

import java.time.LocalDate;
import java.time.ZoneId;

import app.chart.Chart;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;

/**
 * Asks how to run an automatic Elliott wave analysis of the chart: in which analysis (a new name
 * opens another one) and bar size, over which bars (the last N bars, all the bars with at least
 * N loaded, or the bars from a date), whether the waves already there are removed, and how many
 * levels of sub-waves are found.
 */
public class AnalyzeDialog extends BaseDialog
{
  /** The fewest bars an analysis is run on. */
  public static final int MIN_BARS = 50;

  private final ComboBox nameCombo;
  private final TextField barSizeField, barCountField, levelsField;
  private final RadioButton lastBars, fixedBars, fromDate;
  private final DatePicker datePicker;
  private final CheckBox removeExisting, fullDecompose;

  public AnalyzeDialog(Chart chart)
  {
    super(false);
    setTitle(translate("TITLE_ANALYZE_WAVES"));
    setIcon(Icon.CHART);
    CompositeGraph graph = chart.getGraph();
    nameCombo = createComboBox(AnalysisDirectory.getNames(chart.getInstrument()));
    nameCombo.setEditable(true);
    nameCombo.setValue(graph == null ? "" : graph.getAnalysisName());
    barSizeField = createTextField(graph == null || graph.getBarSize() == null ? "" : graph.getBarSize().toString(), 120, true);
    ToggleGroup group = new ToggleGroup();
    lastBars = radio("LBL_ANALYZE_LAST_BARS", group, true);
    fixedBars = radio("LBL_ANALYZE_ALL_BARS", group, false);
    fromDate = radio("LBL_ANALYZE_FROM_DATE", group, false);
    barCountField = createTextField("500", 80, true);
    datePicker = new DatePicker(LocalDate.now().minusYears(1));
    removeExisting = createCheckBox("LBL_REMOVE_EXISTING_WAVES", true);
    fullDecompose = createCheckBox("LBL_FULL_DECOMPOSE", false);
    levelsField = createTextField("2", 50, true);
    setContent(createVBox(
        createRow(createLabel("LBL_ANALYSIS"), nameCombo),
        createRow(createLabel("LBL_BAR_SIZE"), barSizeField),
        createRow(lastBars, fixedBars, barCountField),
        createRow(fromDate, datePicker),
        removeExisting,
        createRow(fullDecompose, createLabel("LBL_DECOMPOSE_LEVELS"), levelsField)));
    setButtons(createOkButton(), createCancelButton());
    setUpdater(() -> {
      barCountField.setDisable(fromDate.isSelected());
      datePicker.setDisable(!fromDate.isSelected());
      levelsField.setDisable(fullDecompose.isSelected());
      okButton.setDisable(CollectionUtil.isBlank(getAnalysisName()) || CollectionUtil.isBlank(getBarSizeText())
          || !fromDate.isSelected() && getBarCount() < MIN_BARS || fromDate.isSelected() && datePicker.getValue() == null);
    });
  }

  private RadioButton radio(String key, ToggleGroup group, boolean selected)
  {
    RadioButton b = new RadioButton(getString(key));
    b.setToggleGroup(group);
    b.setSelected(selected);
    b.setOnAction(e -> updateOkState());
    return b;
  }

  private static int toInt(String s, int def)
  {
    try { return Integer.parseInt(s.trim()); }
    catch (Exception e) { return def; }
  }

  public String getAnalysisName() { return nameCombo.getValue() == null ? null : CollectionUtil.trim(String.valueOf(nameCombo.getValue())); }
  public String getBarSizeText() { return CollectionUtil.trim(barSizeField.getText()); }

  /** The number of bars analysed (the last ones). */
  public int getBarCount() { return toInt(barCountField.getText(), 0); }

  public boolean isUseDate() { return fromDate.isSelected(); }
  /** All loaded bars are analysed, with at least the bar count of them loaded. */
  public boolean isUseFixedBars() { return fixedBars.isSelected(); }

  /** The fewest bars the analysis needs. */
  public int getRequiredBars() { return isUseFixedBars() ? Math.max(MIN_BARS, getBarCount()) : MIN_BARS; }

  /** The start of the first day analysed (local time), in milliseconds. */
  public long getStartDate()
  {
    LocalDate d = datePicker.getValue();
    return d == null ? 0 : d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  public boolean isRemoveExisting() { return removeExisting.isSelected(); }
  public boolean isFullDecompose() { return fullDecompose.isSelected(); }
  /** The levels of waves found, the top one included. */
  public int getDecomposeLevels() { return Math.max(0, toInt(levelsField.getText(), 1)); }
}
