package app.ui.settings;

import app.chart.Chart;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.AnalysisDirectory;

import javafx.scene.control.TextField;

/**
 * Opens a new analysis of the chart's instrument in the chart, under a name none of the
 * instrument's saved analyses has.
 */
public class NewAnalysisDialog extends BaseDialog {
	private final TextField nameField;

	public NewAnalysisDialog(Chart chart) {
		super(false);
		setTitle(translate("TITLE_NEW_ANALYSIS", chart.getInstrument().getSymbolDisplay()));
		setIcon(Icon.NEW_DOCUMENT);
		setMessage("MSG_NEW_ANALYSIS", 400);
		nameField = createTextField("", 300, true);
		setContent(createRow(createLabel("LBL_NAME"), nameField));
		setButtons(createOkButton(e -> {
			chart.openGraph(getName());
			closeDialog(false);
		}), createCancelButton());
		setUpdater(() -> okButton.setDisable(CollectionUtil.isBlank(getName())
				|| AnalysisDirectory.getNames(chart.getInstrument()).contains(getName())));
		setInitialFocus(nameField);
	}

	/** The trimmed name typed */
	public String getName() { return CollectionUtil.trim(nameField.getText()); }
}
