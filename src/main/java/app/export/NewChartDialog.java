/*
 * Collects the settings for a new chart: an instrument, an analysis for that instrument, a bar
 * size and, optionally, a chart link. Changing the instrument reloads the analysis choices from
 * AnalysisDirectory and updates whether OK is enabled. OK closes the dialog only when the selector
 * holds a supported instrument; callers then read the choices through the getters.
 */
package app.export;

import app.window.BaseDialog;
import app.window.ChartLinkSelector;
import app.window.InstrumentSelector;
import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionModel;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class NewChartDialog extends BaseDialog {
  private InstrumentSelector instrumentSelector;
  private ComboBox barSizeCombo;
  private ComboBox analysisCombo;
  private ChartLinkSelector chartLinkSelector;

  public NewChartDialog(Stage owner, String title, boolean flag) {
    super(owner);
    setTitle(translate(title));
    setIcon(Icon.CHART);
    setMessage("MSG_CHOOSE_INSTR_BAR_SIZE", 350);

    setButtons(okButton = createButton("BTN_OK", true, e->{
      // OK leaves the dialog open when the selection is unsupported or empty.
      if (instrumentSelector.getSelectionInfo().isUnsupported()) return;
      if (instrumentSelector.getInstrument() == null) return;

      closeWithResult(false);
    }), createCloseButton());


    instrumentSelector = new InstrumentSelector(false);
    instrumentSelector.instrumentProperty().addListener((obs, oldVal, newVal)->{
      // Passes the current analysis so it stays chosen when the new instrument also has it.
      refreshAnalysisNames((String)analysisCombo.getValue());
      refreshControls();
    });

    instrumentSelector.setOnEnterKey(e->okButton.fire());


    analysisCombo = new ComboBox();
    analysisCombo.setPrefWidth(UIUtil.scaleToFont(200));

    barSizeCombo = new ComboBox();
    // Only linear bar sizes are listed; the one whose interval minutes equal
    // describeMWInstrument(null) becomes the initial value.
    for(BarSize bs : AppSettings.getSupportedBarSizes(null)) {
      if (bs.isLinear()) barSizeCombo.getItems().add(bs);
      if (bs.getIntervalMinutes() == AppSettings.describeMWInstrument((MWInstrument)null)) barSizeCombo.setValue(bs);
    }
    chartLinkSelector = new ChartLinkSelector(false);

    // With no instrument yet, this fills the analysis list with the placeholder choice only.
    refreshAnalysisNames(null);

    GridPane grid = new GridPane();
    grid.setHgap(UIUtil.getLargeSpacing());
    grid.setVgap(UIUtil.getSmallSpacing());
    grid.setPadding(UIUtil.makeInsets(5, 5, 0, 10));

    int row = 0;
    grid.addRow(row++, createLabel("LBL_SYMBOL"), instrumentSelector);
    grid.addRow(row++, createLabel("LBL_ANALYSIS"), analysisCombo);
    grid.addRow(row++, createLabel("LBL_BAR_SIZE"), barSizeCombo);
    // The link row appears only when chart links are enabled and the caller passed flag as true.
    if (FeatureFlags.isChartLinkEnabled() && flag) grid.addRow(row++, createLabel("LBL_LINK"), chartLinkSelector);

    setContent(grid);
    // Run later, after the constructor returns, so the focus request happens once the dialog is
    // built.
    Platform.runLater(()->instrumentSelector.requestFocus());
  }

  public void setInstrument(MWInstrument instr) {instrumentSelector.setInstrument(instr);}
  public MWInstrument getInstrument() {return instrumentSelector.getInstrument();}

  public void setBarSize(BarSize bs) {barSizeCombo.setValue(bs);}
  public BarSize getBarSize() {return (BarSize)barSizeCombo.getValue();}
  /** The bar size chosen: the time frame of the new chart. */
  public BarSize getTimeFrame() {return getBarSize();}
  public void setChartLink(ChartLink link) {chartLinkSelector.setChartLink(link);}
  public ChartLink getChartLink() {return chartLinkSelector.getChartLink();}

  public String getAnalysisName() {
    String name = CollectionUtil.toStringOrNull(analysisCombo.getValue());
    // A blank value or the placeholder choice both map to "Primary Analysis".
    return (CollectionUtil.isBlank(name) || CollectionUtil.equalsValue(name, translate("CHOICE_CHOOSE_ANALYSIS")) ? "Primary Analysis" : name);
  }
  public void setAnalysisName(String name) {refreshAnalysisNames(name);}
  /** True when the chart opens the instrument's primary analysis. */
  public boolean isPrimary() {return "Primary Analysis".equals(getAnalysisName());}

  @Override
  public void refreshControls() {
    okButton.setDisable(instrumentSelector.getInstrument() == null);
  }

  private void refreshAnalysisNames(String select) {
    MWInstrument instr = instrumentSelector.getInstrument();
    if (instr == null) {
      analysisCombo.getItems().setAll(translate("CHOICE_CHOOSE_ANALYSIS"));
      analysisCombo.setValue(translate("CHOICE_CHOOSE_ANALYSIS"));
    }
    else {
      List<String> names = AnalysisDirectory.getNames(instr);
      analysisCombo.setValue(null);
      // A requested name missing for this instrument falls back to "Primary Analysis"; for
      // example, asking for "Swing" on an instrument without it selects "Primary Analysis".
      String selectVal = (names.contains(select) ? select : "Primary Analysis");
      analysisCombo.getItems().setAll(names);
      analysisCombo.setValue(selectVal);

      SelectionModel m = analysisCombo.getSelectionModel();
      // Selects the same name in the selection model as well as setting the value.
      m.select(selectVal);
    }
  }
}
