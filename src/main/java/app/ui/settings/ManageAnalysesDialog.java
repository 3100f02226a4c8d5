/*
 * Shows the chart instrument's saved analyses in a table, where one can be opened or several
 * deleted. Open passes the selected analysis's name to the chart and closes the dialog, and a
 * double click on a row fires Open. Delete gathers the selected non-primary analyses, asks for
 * confirmation, deletes them and reloads the table. The updater enables Open only for exactly one
 * selected row, and Delete only while a non-primary row is selected.
 */
package app.ui.settings;

import app.chart.Chart;
import app.columns.ColumnSet;
import app.columns.AnalysisColumns;
import app.config.AnalysisCache;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;

/**
 * Lists the saved analyses of the chart's instrument: the selected one can be opened in the chart,
 * and selected ones deleted after a confirmation (the primary analysis is never deleted).
 */
public class ManageAnalysesDialog extends BaseDialog {

	public ManageAnalysesDialog(Chart chart) {
		super(true);
		MWInstrument instr = chart.getInstrument();
		setTitle(translate("TITLE_MANAGE_ANALYSES", instr.getSymbolDisplay()));
		setIcon(Icon.MANAGE);

		TableView<AnalysisInfo> table = createTable(500, 250, true);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		new ColumnSet(AnalysisColumns.ALL).apply(table);
		table.getItems().setAll(AnalysisDirectory.getInfos(instr));
		setContent(table);

		Button openButton = createButton("BTN_OPEN", e -> {
			chart.openGraph(table.getSelectionModel().getSelectedItem().getName());
			closeDialog(false);
		});
		Button deleteButton = createButton("BTN_DELETE", e -> {
			List<AnalysisInfo> list = new ArrayList<>();
			// The list starts with a line break, so each name in the message sits on its own line.
			String names = "\r\n";
			for (AnalysisInfo ai : table.getSelectionModel().getSelectedItems()) {
				// Primary analyses are skipped here, and the updater keeps Delete disabled when
				// only primary ones are selected.
				if (ai.isPrimary()) continue;
				list.add(ai);
				names += ai.getName() + "\r\n";
			}
			confirm("TITLE_DELETE_ANALYSIS", translate("MSG_DELETE_ANALYSIS", names), b -> {
				for (AnalysisInfo ai : list) AnalysisCache.delete(ai);
				// The rows are read again from the directory rather than removed one by one.
				table.getItems().setAll(AnalysisDirectory.getInfos(instr));
			});
		});
		setButtons(openButton, deleteButton, getCloseButton());
		table.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2 && table.getSelectionModel().getSelectedItem() != null) openButton.fire();
		});
		setUpdater(() -> {
			List<AnalysisInfo> sel = table.getSelectionModel().getSelectedItems();
			openButton.setDisable(sel.size() != 1);
			boolean deletable = false;
			for (AnalysisInfo ai : sel) if (!ai.isPrimary()) deletable = true;
			deleteButton.setDisable(!deletable);
		});
	}
}
