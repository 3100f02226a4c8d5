/*
 * The controls start from the GaugeInfo's current values and are laid out in a grid whose rows
 * depend on whether the gauge is new and whether its type is STATISTIC. Only the OK handler writes
 * back into that same GaugeInfo object, then saves it with updateOrCreate and closes.
 */
package app.gauge;

import app.window.BaseDialog;
import app.window.InstrumentSelector;

import com.melsanex.common.Enums;
import com.melsanex.platform.common.Enums.GaugeStatistic;
import com.melsanex.platform.common.Enums.GaugeType;
import com.melsanex.platform.databean.GaugeInfo;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits a gauge: its title, whether its range follows the values (auto) or is fixed between a
 * minimum and a maximum, whether it is centred on zero, and for statistics the seconds they are
 * taken over; a new gauge also takes its instrument and statistic. Saving the gauge redraws every
 * widget showing it.
 */
public class GaugeEditorDialog extends BaseDialog {

  public GaugeEditorDialog(GaugeInfo gauge) {
    super(false);
    setTitle(getString("TITLE_EDIT_GAUGE", gauge.getTitle()));
    setIcon(Enums.Icon.PENCIL);

    TextField title=createTextField(gauge.getTitle(), 250, true);
    CheckBox auto=new CheckBox(getString("LBL_AUTO_RANGE"));
    auto.setSelected(gauge.isAutoGauge());
    Spinner<Double> min=new Spinner<>(-Double.MAX_VALUE, Double.MAX_VALUE, gauge.getGaugeMin(), 1);
    Spinner<Double> max=new Spinner<>(-Double.MAX_VALUE, Double.MAX_VALUE, gauge.getGaugeMax(), 1);
    min.setEditable(true);
    max.setEditable(true);
    // While auto range is ticked, min and max are disabled and their values are not written on OK.
    min.disableProperty().bind(auto.selectedProperty());
    max.disableProperty().bind(auto.selectedProperty());
    CheckBox posNeg=new CheckBox(getString("LBL_POSITIVE_NEGATIVE"));
    posNeg.setSelected(gauge.isPosNeg());
    boolean statistic=gauge.getType()==GaugeType.STATISTIC;
    // The range runs from 1 to 86400 seconds; the start value is raised to at least 1 so a gauge
    // with no interval does not start outside it.
    Spinner<Integer> interval=new Spinner<>(1, 86400, (int)Math.max(1, gauge.getInterval()), 1);
    interval.setEditable(true);

    // A gauge counts as new when it has no instrument yet; only then are the instrument and
    // statistic rows shown and written.
    boolean isNew=gauge.getInstrument()==null;
    InstrumentSelector instrument=new InstrumentSelector(gauge.getInstrument());
    ComboBox statBox=createComboBox(java.util.Arrays.asList(GaugeStatistic.values()), gauge.getStatistic());

    GridPane grid=new GridPane();
    grid.setHgap(8);
    grid.setVgap(6);
    // Rows are numbered as they are added, so the optional rows leave no gaps in the grid.
    int row=0;
    if (isNew) {
      grid.addRow(row++, createLabel("LBL_INSTRUMENT"), instrument);
      grid.addRow(row++, createLabel("LBL_STATISTIC"), statBox);
    }
    grid.addRow(row++, createLabel("LBL_TITLE"), title);
    grid.add(auto, 1, row++);
    grid.addRow(row++, createLabel("LBL_MIN"), min);
    grid.addRow(row++, createLabel("LBL_MAX"), max);
    grid.add(posNeg, 1, row++);
    if (statistic) grid.addRow(row++, createLabel("LBL_INTERVAL_SECONDS"), interval);
    setContent(grid);

    setButtons(new ButtonBase[] { createOkButton(event -> {
      if (isNew) {
        // With no instrument chosen, OK returns without saving or closing, so the user can still
        // pick one.
        if (instrument.getInstrument()==null) return;
        gauge.setInstrument(instrument.getInstrument());
        gauge.setStatistic((GaugeStatistic)statBox.getValue());
      }
      gauge.setTitle(title.getText());
      gauge.setAutoGauge(auto.isSelected());
      if (!auto.isSelected()) {
        // Min and max are stored in order whatever way they were typed, e.g. min 50 and max 10
        // save as 10 and 50.
        gauge.setGaugeMin(Math.min(min.getValue(), max.getValue()));
        gauge.setGaugeMax(Math.max(min.getValue(), max.getValue()));
      }
      gauge.setPosNeg(posNeg.isSelected());
      // The interval is written only for statistic gauges, as decided from the type when the
      // dialog opened.
      if (statistic) gauge.setInterval(interval.getValue());
      gauge.updateOrCreate();
      dismiss(false);
    }), createCancelButton() });
    setInitialFocus(title);
  }
}
