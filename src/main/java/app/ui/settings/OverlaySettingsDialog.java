package app.ui.settings;

import app.config.OverlaySettings;
import app.selsarix.InstrumentOverlay;
import app.window.BaseDialog;
import app.window.InstrumentSelector;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

/**
 * The settings of an instrument overlay: the instrument drawn over the graph, inverted or not, with
 * its label or not. For a new overlay OK adds it to the graph; otherwise the overlay showing the
 * settings takes the new values.
 */
public class OverlaySettingsDialog extends BaseDialog {

	public OverlaySettingsDialog(Graph graph, OverlaySettings settings, boolean isNew) {
		super(false);
		setTitle(translate(isNew ? "TITLE_NEW_INSTRUMENT_OVERLAY" : "TITLE_INSTRUMENT_OVERLAY"));
		setIcon(Icon.CHART);
		InstrumentSelector instrument = new InstrumentSelector(settings.getInstrument());
		CheckBox inverted = createCheckBox("LBL_INVERTED", settings.isInverted());
		CheckBox showLabel = createCheckBox("LBL_SHOW_LABEL", settings.isShowLabel());
		GridPane grid = getGridPane();
		grid.addRow(0, createLabel("LBL_SYMBOL"), instrument);
		grid.addRow(1, inverted);
		grid.addRow(2, showLabel);
		setButtons(createOkButton(e -> {
			MWInstrument inst = instrument.getInstrument();
			settings.setInverted(inverted.isSelected());
			settings.setShowLabel(showLabel.isSelected());
			if (isNew) {
				settings.setInstrument(inst);
				graph.addNewFigure(new InstrumentOverlay(settings, graph));
			}
			else {
				for (Figure f : (java.util.List<Figure>)graph.getAllFigures())
					if (f instanceof InstrumentOverlay && ((InstrumentOverlay)f).getSettings() == settings) ((InstrumentOverlay)f).setInstrument(inst);
			}
			graph.repaint();
			closeDialog(false);
		}), createCancelButton());
		setUpdater(() -> okButton.setDisable(instrument.getInstrument() == null));
	}
}
