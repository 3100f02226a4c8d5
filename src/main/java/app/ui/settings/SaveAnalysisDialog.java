/*
 * Shows the instrument's saved analyses in a table beside a name field; selecting one row copies
 * its name into the field, and a double-click saves. Save asks before overwriting an existing
 * name, then names an untitled analysis in place or writes a copy under the new name and loads it
 * into the chart. Delete removes the selected non-primary analyses after confirmation and reloads
 * the table. isSaved reports whether the untitled path wrote the analysis.
 */
package app.ui.settings;

import app.chart.Chart;
import app.columns.ColumnSet;
import app.columns.AnalysisColumns;
import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.component.MessagePane.Type;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Saves a chart's analysis under a name; an untitled analysis is named in place, a titled one is
 * saved as a copy and reloaded into the chart, in place of a tab of the analysis of that name.
 */
public class SaveAnalysisDialog extends BaseDialog {
	private Button saveButton;
	private TextField nameField;
	/**
	 * Set true only after an untitled analysis has been written; save-as and Discard leave it
	 * false.
	 */
	private boolean saved = false;

	public SaveAnalysisDialog(CompositeGraph graph) {
		MWInstrument instr = graph.getInstrument();
		ChartDefinition cd = graph.getAnalysis();
		String s = instr.getSymbolDisplay();

		setTitle(translate(cd.isUntitled() ? "TITLE_SAVE_UNTITLED_ANALYSIS" : "TITLE_SAVE_ANALYSIS_AS", s));
		setIcon(Icon.SAVE_AS);
		setMessage(cd.isUntitled() ? "MSG_SAVE_UNTITLED_ANALYSIS" : "MSG_SAVE_ANALYSIS_AS", 500);

		saveButton = createButton("BTN_SAVE", true);
		Button deleteButton = createButton("BTN_DELETE", true);
		Button discardButton = createDiscardButton("BTN_DISCARD");

		// The return value is unused; the lines below use the inherited cancelButton field.
		createCancelButton();

		// Only an untitled analysis gets the Discard button
		if(cd.isUntitled())
			setButtons(saveButton, deleteButton, discardButton, cancelButton);
		else
			setButtons(saveButton, deleteButton, cancelButton);

		nameField = createTextField("", 300, true);
		UIUtil.bindEnterToButton((Control)nameField, saveButton);
		UIUtil.bindEscapeToButton(nameField, cancelButton);
		setupField(nameField);
		// A titled analysis starts with its current name, so Save-as begins from it.
		if(!cd.isUntitled())
			nameField.setText(cd.getAnalysis().getName());

		TableView<AnalysisInfo> table = createTable(500, 225, true);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		new ColumnSet(AnalysisColumns.ALL).apply(table);
		table.getItems().setAll(AnalysisDirectory.getInfos(instr));

		GridPane g = createGridPane();
		int row = 0;
		g.addRow(row++, createLabel("LBL_NAME"), nameField);
		g.add(table, 0, row, 3, 1);
		setContent(g);

		table.getSelectionModel().selectedItemProperty().addListener((ob, o, n) -> {
			// The table allows several selected rows: the name is copied only for exactly one,
			// while Delete stays enabled for any number above zero.
			int selectedCount = table.getSelectionModel().getSelectedItems().size();
			if(selectedCount == 1)
				nameField.setText(n.getName());
			deleteButton.setDisable(selectedCount == 0);
		});

		table.setOnMousePressed(e -> {
			if(e.isPrimaryButtonDown() && e.getClickCount() == 2)
				saveButton.fire();
		});

		saveButton.setOnAction(e -> {
			String name = CollectionUtil.trim(nameField.getText());
			List<String> existingNames = AnalysisDirectory.getNames(instr);
			// The trimmed name must match exactly, so " Trend " matches an existing "Trend".
			if(existingNames.contains(name)) {
				MessagePane mp = new MessagePane(Type.CONFIRM_CANCEL, "TITLE_OVERWRITE_EXISTING_ANALYSIS",
						translate("MSG_OVERWRITE_EXISTING_ANALYSIS", name), 550);
				showPaneAndWait(mp);

				// Cancel in the confirm pane closes the whole dialog unsaved; dismissing it
				// returns to the dialog with the name kept.
				if(mp.isCancelled()) {
					closeDialog(false);
					return;
				}
				else if(mp.isDismissed())
					return;
			}

			if(cd.isUntitled()) {
				Analysis a = cd.getAnalysis();
				try {
					a.setName(name);
					// The name is set before updateFrom and the write, so the stored analysis
					// carries it.
					cd.updateFrom(graph);
					AnalysisDirectory.write(a, true);
					saved = true;
					if(graph.getContext() != null)
						closeOthers(graph.getContext(), graph, name);
				}
				catch(MWException ex) {
					showError("TITLE_ERROR_SAVE_ANALYSIS", ex.getMessage());
				}
				// The dialog closes on failure too, after the error is shown.
				closeDialog(false);
			}
			else {
				try {
					// Save-as builds a new Analysis from the current data under the new name and writes it with the
					// overwrite flag set (an existing name has been confirmed above), then loads it into the chart at the
					// same bar size.
					Analysis ada = new Analysis(name, cd.getPlotSettings());
					cd.copyFrom(graph);
					// A new JSONObject is parsed from the data, so the current analysis's data
					// string keeps its old name while the copy gets the new one.
					ada.setData(new org.json.JSONObject(cd.getAnalysis().getData()).put("name", name).toString());
					AnalysisDirectory.write(ada, true);

					ChartDefinition cd2 = AnalysisCache.fromAnalysis(ada);

					BarSize barSize = graph.getBarSize();
					Chart chart = graph.getContext();
					chart.prepareFor(graph);
					// load returns the graph showing the new analysis, and closeOthers keeps that
					// one.
					closeOthers(chart, chart.load(cd2, barSize, false), name);
				}
				catch(MWException ex) {
					showError("TITLE_ERROR_SAVE_ANALYSIS", ex.getMessage());
				}
				catch(Exception ex) {
					ex.printStackTrace();
					showError("TITLE_ERROR_SAVE_ANALYSIS", String.valueOf(ex));
				}

				closeDialog(false);
			}
		});

		deleteButton.setOnAction(e -> {
			List<AnalysisInfo> aiList = table.getSelectionModel().getSelectedItems();
			// The list starts with a line break so each name sits on its own line; selecting
			// primary A and plain B gives "\r\nB\r\n".
			String analysisName = "\r\n";
			for(AnalysisInfo ai:aiList)
				if(!ai.isPrimary())
					analysisName += ai.getName() + "\r\n";

			confirm("TITLE_DELETE_ANALYSIS", translate("MSG_DELETE_ANALYSIS", analysisName), b -> {
				for(AnalysisInfo ai:aiList)
					if(!ai.isPrimary())
						AnalysisCache.delete(ai);

				// The table is rebuilt from the directory so deleted rows disappear.
				table.getItems().setAll(AnalysisDirectory.getInfos(graph.getInstrument()));
			});
		});

		discardButton.setOnAction(e -> {
			saved = false;
			closeDialog(false);
		});

		setInitialFocus(nameField);
	}

	/** The analysis saved under the name replaces the chart's other tabs of that name, so one tab keeps it. */
	private static void closeOthers(Chart chart, CompositeGraph kept, String name) {
		// The kept graph is excluded by identity; others are matched by their analysis name.
		for(CompositeGraph g : chart.getGraphs())
			if(g != kept && name.equals(g.getAnalysis().getName()))
				chart.removeGraph(g);
	}

	public boolean isSaved() {
		return saved;
	}

	@Override
	public void updateControls() {
		saveButton.setDisable(CollectionUtil.isBlank(nameField.getText()));
		super.updateControls();
	}
}
