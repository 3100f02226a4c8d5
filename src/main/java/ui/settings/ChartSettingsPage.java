/*
 * Builds a two-column chart settings form from the values stored in AppSettings, reports whether
 * the form differs from them, and writes it back. createControls seeds each widget from its
 * AppSettings getter and passes left and right lists of SettingsItem rows to layoutItems.
 * updateControlStates disables two widgets according to their checkboxes. hasChanges compares
 * every widget with the stored value, and applySettings writes them all, then saves the CHART
 * config. The unit conversions (seconds against milliseconds, whole percentage against fraction,
 * wedge label against boolean) must match across createControls, hasChanges and applySettings, or
 * an untouched form will report changes.
 */
package ui.settings;

import app.ui.fonts.UIUtil;
import app.window.BarDataControl;
import app.window.BarThicknessControl;
import app.window.BarTypeControl;
import app.window.ToolControl;
import config.ConfigHost;
import prefs.SettingsItem;
import config.SettingsPage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.BarScheme;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.ClickShortcut;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Layout;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

public class ChartSettingsPage extends SettingsPage {

  private ToolControl toolPicker;
  private BarThicknessControl barThickness;
  private BarTypeControl barType;
  private BarDataControl barData;
  private Spinner barWidth;
  private Spinner priceAxisSpacing;
  private Spinner timeAxisSpacing;
  private Spinner minBars;
  private Spinner topSpace;
  private Spinner bottomSpace;
  private Spinner fillAlpha;
  private Spinner studyHeight;
  private Spinner maxLinearBars;
  private Spinner maxNonLinearBars;
  /**
   * Shows seconds with tenths, while AppSettings stores milliseconds; the value is converted in
   * createControls, applySettings and hasChanges.
   */
  private Spinner hoverPopupDelay;
  private Spinner displayBars;
  private Spinner priceBarSpacing;
  private ComboBox axisStyle;
  private ComboBox wedgeLineMethod;
  private ComboBox layout;
  private ComboBox shiftClickShortcut;
  private ComboBox ctrlClickShortcut;
  private ComboBox ctrlAltClickShortcut;
  private ComboBox timeZone;
  private ComboBox barSize;
  private ComboBox barScheme;
  private ComboBox chartShade;
  private ComboBox chartSymbol;
  private CheckBox revertDefaultTool;
  private CheckBox fillArea;
  private CheckBox useDefaultTimeZone;
  private CheckBox calendarDays;
  private CheckBox hoverPopupEnabled;

  public ChartSettingsPage(ConfigHost host) {
    super(host, "TITLE_CHART_SETTINGS", "MSG_CHART_SETTINGS");
  }

	/** Create the control widgets */
	@Override
  protected void createControls() {

    // default tool picker
		toolPicker = new ToolControl(null);
		// The tool picker starts at the stored default tool, and its listener calls
		// onSettingChanged whenever a different tool is picked.
		toolPicker.setValue(AppSettings.getDefaultTool());
	  toolPicker.valueProperty().addListener((observable, oldValue, newValue) -> onSettingChanged());

    // The label is empty because the row's visible label comes from the SettingsItem built for
    // LBL_REVERT_DEFAULT_TOOL.
    revertDefaultTool = createCheckBox("", AppSettings.isRevertDefaultTool());

    // bar type
    barType = new BarTypeControl(AppSettings.getBarType(), true);
    barType.valueProperty().addListener((observable, oldValue, newValue) -> onSettingChanged());

    // bar data
  	barData = new BarDataControl(AppSettings.getBarData());
    // barData is created even when bar data is unsupported and its row is left out of the layout,
    // so applySettings and hasChanges still read a value from it.
    barData.valueProperty().addListener((observable, oldValue, newValue) -> onSettingChanged());

    // bar scheme
    barScheme = createComboBox(BarScheme.values(), AppSettings.getBarScheme());

    // bar size
    barSize = createBarSizeBox();
    // createBarSizeBox attaches no listener of its own, so selection changes are reported here.
    barSize.valueProperty().addListener((observable, oldValue, newValue) -> onSettingChanged());

    // bar thickness
    barThickness = new BarThicknessControl(AppSettings.getBarThickness());
    barThickness.valueProperty().addListener((observable, oldValue, newValue) -> onSettingChanged());

    // Axis style and shade are picked from their enum values, with the stored constant
    // preselected.
    axisStyle = createComboBox(AxisStyle.values(), AppSettings.getAxisStyle());
    chartShade = createComboBox(ChartShade.values(), AppSettings.getChartShade());

    // shift click shortcut
    shiftClickShortcut = createComboBox(ClickShortcut.getShortcuts(), AppSettings.getShiftClickShortcut());

    // ctrl click shortcut
    ctrlClickShortcut = createComboBox(ClickShortcut.getShortcuts(), AppSettings.getCtrlClickShortcut());
    // All three shortcut boxes offer the same list from ClickShortcut.getShortcuts(); only their
    // row labels differ, and those depend on whether the platform is Mac.
    ctrlAltClickShortcut = createComboBox(ClickShortcut.getShortcuts(), AppSettings.getCtrlAltClickShortcut());

    // The wedge method has no enum, so its two translated labels are the choices and isWedgeAngle
    // picks one. applySettings and hasChanges turn the selection back into a boolean by comparing
    // it with translate("LBL_WEDGE_ANGLE"), so the two labels must stay different.
    wedgeLineMethod = createComboBox(new String[] {
      translate("LBL_WEDGE_ANGLE"),
      translate("LBL_WEDGE_TIME_PRICE")
    }, AppSettings.isWedgeAngle() ? translate("LBL_WEDGE_ANGLE") : translate("LBL_WEDGE_TIME_PRICE"));

    // fill area
    fillArea = createCheckBox("", AppSettings.getFillArea());

    // fill alpha
    fillAlpha = createIntSpinner(AppSettings.getFillAlpha(), 1, 255, 1);

    // Both maximums must be at least 1, while the minimum bar count below may be 0.
    maxLinearBars = createIntSpinner(AppSettings.getMaxLinearBars(), 1, 999999, 1);
    maxNonLinearBars = createIntSpinner(AppSettings.getMaxNonLinearBars(), 1, 999999, 1);
    minBars = createIntSpinner(AppSettings.getMinBars(), 0, 999999, 1);

    int hoverDelay = AppSettings.getHoverPopupDelay();
    // A stored delay below 500 ms or above 99999 ms is shown as 2000 ms. For example, a stored 250
    // appears as 2.0 seconds, and hasChanges then compares 2000 with 250 and reports a change even
    // if nothing was touched.
    if (hoverDelay < 500 || hoverDelay > 99999) hoverDelay = 2000;
    // The spinner works in seconds, from 0.5 to 99 in steps of 0.1.
    hoverPopupDelay = createDoubleSpinner(CollectionUtil.roundTo(hoverDelay/1000.0, 1), 0.5, 99, 0.1);
    hoverPopupEnabled = createCheckBox("LBL_ENABLED", AppSettings.isHoverPopupEnabled());

    // bar width
    barWidth = createIntSpinner(AppSettings.getBarWidth(), 1, 200, 1);

    // time zone
    List<String> ids = CollectionUtil.toList(TimeZone.getAvailableIDs());
    // Available time zone IDs are sorted so the box lists them in order, and the stored zone is
    // selected by its ID string.
    CollectionUtil.sort(ids);
    timeZone = createComboBox(ids.toArray(new Object[0]), AppSettings.getTimeZone().getID());
    timeZone.setMaxWidth(UIUtil.scaleToFont(200));

    priceBarSpacing = createIntSpinner(AppSettings.getPriceBarSpacing(), 0, 99, 1);

    priceAxisSpacing = createIntSpinner(AppSettings.getPriceAxisSpacing(), 5, 100, 1);

    timeAxisSpacing = createIntSpinner(AppSettings.getTimeAxisSpacing(), 5, 100, 1);

    // Top and bottom space may be negative, from -999 to 999.
    topSpace = createIntSpinner(AppSettings.getTopSpace(), -999, 999, 1);

    bottomSpace = createIntSpinner(AppSettings.getBottomSpace(), -999, 999, 1);

    // study height
    studyHeight = createIntSpinner(AppSettings.getStudyHeight(), 50, 999, 1);

    // study layout
    layout = createComboBox(Layout.values(), AppSettings.getLayout());

    // These checkboxes carry their own text because their rows are added with a null label.
    useDefaultTimeZone = createCheckBox("LBL_USE_DEFAULT", AppSettings.isUseDefaultTimeZone());
    calendarDays = createCheckBox("LBL_CALENDAR_DAYS", AppSettings.isCalendarDays());
    // The stored fraction is shown as a whole percentage from 10 to 99, so 0.75 appears as 75; the
    // value is rounded to the nearest whole number.
    displayBars = createIntSpinner(CollectionUtil.roundToInt(AppSettings.getDisplayBars() * 100.0), 10, 99, 1);

    chartSymbol = createComboBox(ChartSymbol.values(), AppSettings.getChartSymbol());

    // The left and right lists become the two columns passed to layoutItems.
    List<SettingsItem> left = new ArrayList<>();
    List<SettingsItem> right = new ArrayList<>();

    left.add(new SettingsItem("LBL_DEFAULT_TOOL", toolPicker));
    left.add(new SettingsItem("LBL_REVERT_DEFAULT_TOOL", revertDefaultTool));
    left.add(new SettingsItem("LBL_BAR_TYPE", barType));

    // The bar data row is added only when the service reports bar data support for a null
    // instrument.
    if (ServiceHome.isBarDataSupported(null))
      left.add(new SettingsItem("LBL_BAR_DATA", barData));

    // The bar scheme row is shown only when the BAR_SCHEMES feature is enabled, but applySettings
    // and hasChanges use barScheme either way.
    if (FeatureFlags.isEnabled(Feature.BAR_SCHEMES))
      left.add(new SettingsItem("LBL_BAR_SCHEME", barScheme));

    left.add(new SettingsItem("LBL_BAR_SIZE", barSize));
    left.add(new SettingsItem("LBL_BAR_THICKNESS", barThickness));
    left.add(new SettingsItem("LBL_CHART_SYMBOL", chartSymbol));
    left.add(new SettingsItem("LBL_AXIS_STYLE", axisStyle));
    left.add(new SettingsItem("LBL_SHADE", chartShade));
    left.add(new SettingsItem("LBL_SHIFT_CLICK", shiftClickShortcut));
    // On Mac the Command key labels are used in place of Ctrl for the same two shortcut boxes.
    left.add(new SettingsItem(CollectionUtil.isMac() ? "LBL_CMD_CLICK" : "LBL_CTRL_CLICK", ctrlClickShortcut));
    left.add(new SettingsItem(CollectionUtil.isMac() ? "LBL_CMD_ALT_CLICK" : "LBL_CTRL_ALT_CLICK", ctrlAltClickShortcut));

    if (FeatureFlags.isWedgeLineEnabled())
      left.add(new SettingsItem("LBL_WEDGE_LINE_METHOD", wedgeLineMethod));

    left.add(new SettingsItem("LBL_FILL_AREA", fillArea));
    left.add(new SettingsItem("LBL_FILL_ALPHA", fillAlpha));

    right.add(new SettingsItem("LBL_MAX_LINEAR_BARS", maxLinearBars));
    right.add(new SettingsItem("LBL_MAX_NON_LINEAR_BARS", maxNonLinearBars));
    right.add(new SettingsItem("LBL_MIN_BARS", minBars));
    // The hover delay spinner and its enabled checkbox share one row; updateControlStates links
    // them.
    right.add(new SettingsItem("LBL_HOVER_POPUP_DELAY", createRow(hoverPopupDelay, hoverPopupEnabled)));
    right.add(new SettingsItem("LBL_BAR_WIDTH", barWidth));
    right.add(new SettingsItem("LBL_PRICE_BAR_SPACING", priceBarSpacing));
    right.add(new SettingsItem("LBL_PRICE_AXIS_SPACING", priceAxisSpacing));
    right.add(new SettingsItem("LBL_TIME_AXIS_SPACING", timeAxisSpacing));
    right.add(new SettingsItem("LBL_TOP_SPACE", topSpace));
    right.add(new SettingsItem("LBL_BOTTOM_SPACE", bottomSpace));
    // A "%" unit label follows the display bars spinner, matching its whole-percentage scale.
    right.add(new SettingsItem("LBL_DISPLAY_BARS", createRow(displayBars, createUnitLabel("%"))));
    right.add(new SettingsItem("LBL_STUDY_HEIGHT", studyHeight));
    right.add(new SettingsItem("LBL_STUDY_LAYOUT", layout));
    right.add(new SettingsItem("LBL_TIME_ZONE", timeZone));
    right.add(new SettingsItem(null, useDefaultTimeZone));
    right.add(new SettingsItem(null, calendarDays));

    layoutItems(left, right, 25);
  }

  /** Called to enable/disable controls based on the current state */
  @Override
  public void updateControlStates() {
    // When the default time zone is used, the zone box is disabled, and when hover popups are off,
    // the delay spinner is disabled. Their values remain in the form, though applySettings ignores
    // the zone selection while the default is used.
    timeZone.setDisable(useDefaultTimeZone.isSelected());
    hoverPopupDelay.setDisable(!hoverPopupEnabled.isSelected());
  }

  @Override
  protected void applySettings() {
    // Each widget's value is written to AppSettings, and saveConfig runs only after every setter,
    // so the saved CHART config holds the whole form.
    AppSettings.setBarThickness(barThickness.getValue());
    AppSettings.setBarType(barType.getValue());
    AppSettings.setBarScheme((BarScheme)barScheme.getSelectionModel().getSelectedItem());
    AppSettings.setChartShade((ChartShade)chartShade.getSelectionModel().getSelectedItem());
    AppSettings.setShiftClickShortcut((ClickShortcut)shiftClickShortcut.getSelectionModel().getSelectedItem());
    AppSettings.setCtrlClickShortcut((ClickShortcut)ctrlClickShortcut.getSelectionModel().getSelectedItem());
    AppSettings.setCtrlAltClickShortcut((ClickShortcut)ctrlAltClickShortcut.getSelectionModel().getSelectedItem());
    AppSettings.setFillArea(fillArea.isSelected());
    AppSettings.setPriceAxisSpacing(CollectionUtil.toInt(priceAxisSpacing.getValue()));
    AppSettings.setTimeAxisSpacing(CollectionUtil.toInt(timeAxisSpacing.getValue()));
    AppSettings.setBarWidth(CollectionUtil.toInt(barWidth.getValue()));
    AppSettings.setTopSpace(CollectionUtil.toInt(topSpace.getValue()));
    AppSettings.setBottomSpace(CollectionUtil.toInt(bottomSpace.getValue()));
    // Turns the percentage back into a fraction, so 75 is stored as 0.75, reversing the rounding
    // done in createControls.
    AppSettings.setDisplayBars(CollectionUtil.toDouble(displayBars.getValue()) / 100.0);
    AppSettings.setStudyHeight(CollectionUtil.toInt(studyHeight.getValue()));
    AppSettings.setFillAlpha(CollectionUtil.toInt(fillAlpha.getValue()));
    AppSettings.setAxisStyle((AxisStyle)axisStyle.getSelectionModel().getSelectedItem());
    // Stores true only when the selected label equals the translated LBL_WEDGE_ANGLE text.
    AppSettings.setWedgeAngle(CollectionUtil.equal(wedgeLineMethod.getSelectionModel().getSelectedItem(), translate("LBL_WEDGE_ANGLE")));

    BarSize bar_size = (BarSize) barSize.getSelectionModel().getSelectedItem();
    // With an empty bar size list nothing is selected, so the stored bar size is left unchanged.
    if (bar_size != null)
      AppSettings.setBarSize(bar_size.getIntervalMinutes());
    AppSettings.setDefaultTool((Tool)toolPicker.getValue());
    AppSettings.setRevertDefaultTool(revertDefaultTool.isSelected());
    // Writes the selected bar data value whenever the barData control exists, whether or not its
    // row was shown.
    if (this.barData != null)
      AppSettings.setBarData(barData.getValue());
    AppSettings.setLayout((Layout)layout.getSelectionModel().getSelectedItem());
    AppSettings.setMaxNonLinearBars(CollectionUtil.toInt(maxNonLinearBars.getValue()));
    AppSettings.setMaxLinearBars(CollectionUtil.toInt(maxLinearBars.getValue()));
    AppSettings.setMinBars(CollectionUtil.toInt(minBars.getValue()));

    // Using the default zone stores a null time zone; otherwise the selected ID is resolved to a
    // TimeZone.
    if (useDefaultTimeZone.isSelected())
      AppSettings.setTimeZone((TimeZone)null);
    else
      AppSettings.setTimeZone(TimeZone.getTimeZone(CollectionUtil.getTimeZoneId(timeZone.getSelectionModel().getSelectedItem())));

    AppSettings.setCalendarDays(calendarDays.isSelected());
    // Seconds become milliseconds, truncated toward zero; for example, 2.5 is stored as 2500.
    AppSettings.setHoverPopupDelay((int)(CollectionUtil.toDouble(hoverPopupDelay.getValue())*1000.0));
    AppSettings.setHoverPopupEnabled(hoverPopupEnabled.isSelected());
    AppSettings.setPriceBarSpacing(CollectionUtil.toInt(priceBarSpacing.getValue()));
    AppSettings.setChartSymbol((ChartSymbol)chartSymbol.getValue());
    AppSettings.saveConfig(ConfigOption.CHART);
  }

  @Override
  protected boolean hasChanges() {
    // Each value goes through the same conversion as in applySettings, so applying and then
    // reopening the page reports no change.
    BarSize bar_size = (BarSize) barSize.getSelectionModel().getSelectedItem();
    boolean wedgeAngle = CollectionUtil.equal(wedgeLineMethod.getSelectionModel().getSelectedItem(), translate("LBL_WEDGE_ANGLE"));
    // The zone is built from the box selection whether or not the default checkbox is ticked; the
    // checkbox is compared on its own further down.
    TimeZone tz = TimeZone.getTimeZone(CollectionUtil.getTimeZoneId(timeZone.getSelectionModel().getSelectedItem()));
    int hpd = (int)(CollectionUtil.toDouble(hoverPopupDelay.getValue())*1000.0);
    // Enum, tool and control values are compared with !=, by reference, against the stored
    // objects.
    return AppSettings.getPriceAxisSpacing() != CollectionUtil.toInt(priceAxisSpacing.getValue())
        || AppSettings.getTimeAxisSpacing() != CollectionUtil.toInt(timeAxisSpacing.getValue())
        || AppSettings.getChartShade() != chartShade.getSelectionModel().getSelectedItem()
        || AppSettings.getShiftClickShortcut() != shiftClickShortcut.getSelectionModel().getSelectedItem()
        || AppSettings.getCtrlClickShortcut() != ctrlClickShortcut.getSelectionModel().getSelectedItem()
        || AppSettings.getCtrlAltClickShortcut() != ctrlAltClickShortcut.getSelectionModel().getSelectedItem()
        || AppSettings.getBarWidth() != CollectionUtil.toInt(barWidth.getValue())
        || AppSettings.getTopSpace() != CollectionUtil.toInt(topSpace.getValue())
        || AppSettings.getBottomSpace() != CollectionUtil.toInt(bottomSpace.getValue())
        || AppSettings.getStudyHeight() != CollectionUtil.toInt(studyHeight.getValue())
        || AppSettings.getLayout() != layout.getSelectionModel().getSelectedItem()
        || AppSettings.getFillAlpha() != CollectionUtil.toInt(fillAlpha.getValue())
        || fillArea.isSelected() != AppSettings.getFillArea()
        || axisStyle.getSelectionModel().getSelectedItem() != AppSettings.getAxisStyle()
        || AppSettings.getDefaultTool() != toolPicker.getValue()
        || AppSettings.isRevertDefaultTool() != revertDefaultTool.isSelected()
        || AppSettings.getBarType() != barType.getValue()
        || AppSettings.getBarScheme() != barScheme.getSelectionModel().getSelectedItem()
        || (bar_size != null && AppSettings.getBarSize(null) != bar_size.getIntervalMinutes())
        || !tz.equals(AppSettings.getTimeZone())
        || AppSettings.isUseDefaultTimeZone() != useDefaultTimeZone.isSelected()
        || AppSettings.getMaxLinearBars() != CollectionUtil.toInt(maxLinearBars.getValue())
        || AppSettings.getMaxNonLinearBars() != CollectionUtil.toInt(maxNonLinearBars.getValue())
        || AppSettings.getMinBars() != CollectionUtil.toInt(minBars.getValue())
        || AppSettings.getPriceBarSpacing() != CollectionUtil.toInt(priceBarSpacing.getValue())
        || AppSettings.getHoverPopupDelay() != hpd
        || CollectionUtil.roundToInt(AppSettings.getDisplayBars()*100.0) != CollectionUtil.toInt(displayBars.getValue())
        || AppSettings.isHoverPopupEnabled() != hoverPopupEnabled.isSelected()
        || wedgeAngle != AppSettings.isWedgeAngle()
        || (barData != null && AppSettings.getBarData() != barData.getValue())
        || AppSettings.getBarThickness() != barThickness.getValue()
        || chartSymbol.getValue() != AppSettings.getChartSymbol()
        || AppSettings.isCalendarDays() != calendarDays.isSelected();
  }

  /**
   * Fills a combo box with the available bar sizes for a null instrument and preselects the one
   * whose interval matches the stored bar size.
   */
  private static ComboBox createBarSizeBox() {
    ComboBox combo = new ComboBox();
    BarSize current = null;
    List<BarSize> sizes = AppSettings.getBarSizes(null);
    for (BarSize size:sizes) {
      // Together the two conditions admit only linear sizes and only while intraday is enabled;
      // with intraday disabled the box stays empty.
      if (FeatureFlags.isIntradayEnabled() || !size.isLinear())
        if (size.isLinear()) {
          combo.getItems().add(size);
          // Matching is by interval minutes, so the stored setting only needs to equal some listed
          // size's interval.
          if (size.getIntervalMinutes() == AppSettings.getBarSize((MWInstrument)null))
            current = size;
        }
    }
    // If no listed size matches the stored interval, the first item is selected; with an empty
    // list nothing is selected, and the bar size is neither compared nor written.
    if (current != null)
      combo.getSelectionModel().select(current);
    else
      combo.getSelectionModel().select(0);
    return combo;
  }
}
