package app.ui.settings;

import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Undo.UndoState;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * The settings of one chart, on tabs (display, Elliott waves). A tab builds its controls when it is
 * first shown. OK applies the tabs shown to the chart; Save as Default also keeps them as the
 * defaults of new charts.
 */
public class ChartSettingsDialog extends BaseDialog implements TabContext {
	private final CompositeGraph graph;
	private final TabPane tabs = new TabPane();

	public ChartSettingsDialog(CompositeGraph graph) {
		super(true);
		this.graph = graph;
		setTitle(translate("TITLE_CHART_SETTINGS"));
		setIcon(Icon.PREFERENCES);
		tabs.getTabs().setAll(new DisplaySettingsTab(this), new ElliottWaveSettingsTab(this));
		tabs.getSelectionModel().selectedItemProperty().addListener((ob, o, n) -> ((SettingsTab)n).build());
		((SettingsTab)tabs.getTabs().get(0)).build();
		setContent(tabs);
		setButtons(createOkButton(e -> {
			apply(false);
			closeDialog(false);
		}), createButton("BTN_SAVE_AS_DEFAULT", e -> {
			apply(true);
			closeDialog(false);
		}), createCancelButton());
	}

	@Override
	public CompositeGraph getGraph() { return graph; }

	private void apply(boolean save) {
		UndoState state = new UndoState(graph.getSettings());
		for (Tab t : tabs.getTabs()) ((SettingsTab)t).apply(save);
		// The chart's settings are saved with its analysis, so a change of them marks it changed
		state.end();
		if (state.isChanged() && graph.getAnalysis() != null) graph.getAnalysis().getUndoSupport().addEdit(new edits.StateEdit(state));
		graph.redraw();
	}
}
