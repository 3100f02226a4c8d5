package app.ui.settings;

import app.chart.Chart;
import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.scene.control.TextField;

/**
 * Renames the chart's analysis: it is saved under the new name (a name the instrument has no
 * analysis of), opened in the chart in place of the old one, and the old one is deleted. The
 * primary analysis keeps its name.
 */
public class RenameAnalysisDialog extends BaseDialog {
	private final TextField nameField;

	public RenameAnalysisDialog(CompositeGraph graph) {
		super(false);
		ChartDefinition cd = graph.getAnalysis();
		setTitle(translate("TITLE_RENAME_ANALYSIS", cd.getName()));
		setIcon(Icon.PENCIL);
		setMessage("MSG_RENAME_ANALYSIS", 400);
		nameField = createTextField(cd.getName(), 300, true);
		setContent(createRow(createLabel("LBL_NAME"), nameField));
		setButtons(createOkButton(e -> {
			AnalysisInfo old = cd.getAnalysisInfo();
			try {
				Analysis renamed = new Analysis(getName(), cd.getPlotSettings());
				cd.copyFrom(graph);
				renamed.setData(new org.json.JSONObject(cd.getAnalysis().getData()).put("name", getName()).toString());
				AnalysisDirectory.write(renamed, true);
				Chart chart = graph.getContext();
				chart.load(AnalysisCache.fromAnalysis(renamed), graph.getBarSize(), false);
				chart.removeGraph(graph);
				AnalysisCache.delete(old);
			}
			catch (MWException ex) {
				showError("TITLE_ERROR_SAVE_ANALYSIS", ex.getMessage());
			}
			closeDialog(false);
		}), createCancelButton());
		setUpdater(() -> okButton.setDisable(cd.getAnalysisInfo().isPrimary() || CollectionUtil.isBlank(getName())
				|| AnalysisDirectory.getNames(graph.getInstrument()).contains(getName())));
		setInitialFocus(nameField);
	}

	/** The trimmed name typed */
	public String getName() { return CollectionUtil.trim(nameField.getText()); }
}
