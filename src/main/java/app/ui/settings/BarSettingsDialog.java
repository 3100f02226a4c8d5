package app.ui.settings;

import app.window.BarDataControl;
import app.window.BarThicknessControl;
import app.window.BarTypeControl;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

/**
 * How a chart draws its bars: the bar type, the data the bars show, the thickness of the bar lines
 * and whether bar values are shown. prepare reads them from the chart; OK sets them on it.
 */
public class BarSettingsDialog extends BaseDialog {
	private final CompositeGraph graph;
	private BarTypeControl barType;
	private BarDataControl barData;
	private BarThicknessControl thickness;
	private CheckBox showValues;

	public BarSettingsDialog(CompositeGraph graph) {
		super(false);
		this.graph = graph;
		setTitle(translate("TITLE_BAR_SETTINGS"));
		setIcon(Icon.CHART);
		setButtons(createOkButton(e -> {
			ChartSettings s = graph.getSettings();
			s.setBarType(barType.getValue());
			s.setBarData(barData.getValue());
			s.setBarLineWidth(thickness.getValue());
			s.setShowBarValues(showValues.isSelected());
			graph.redraw();
			closeDialog(false);
		}), createCancelButton());
	}

	/** Builds the controls from the chart's current settings */
	public void prepare() {
		ChartSettings s = graph.getSettings();
		barType = new BarTypeControl(s.getBarType(), true);
		barData = new BarDataControl(s.getBarData());
		thickness = new BarThicknessControl(Math.round(s.getBarLineWidth()));
		showValues = createCheckBox("LBL_SHOW_BAR_VALUES", s.isShowBarValues());
		GridPane grid = getGridPane();
		grid.addRow(0, createLabel("LBL_BAR_TYPE"), barType);
		grid.addRow(1, createLabel("LBL_BAR_DATA"), barData);
		grid.addRow(2, createLabel("LBL_BAR_THICKNESS"), thickness);
		grid.addRow(3, showValues);
	}
}
