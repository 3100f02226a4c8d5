package app.ui.settings;

import app.chart2.StudyGraph;
import app.selsarix.StudyWrapper;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Figure;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;

import studies.StrategyStudy;

/**
 * Lists the objects drawn on every graph of the chart. The one picked in the list is selected on
 * its graph; Delete removes it from the chart.
 */
public class ObjectViewerDialog extends BaseDialog {

	public ObjectViewerDialog(CompositeGraph chart) {
		super(true);
		setModal(false);
		setTitle(translate("TITLE_OBJECT_VIEWER"));
		setIcon(Icon.MANAGE);
		ListView list = createList(350, 300, false);
		list.getItems().setAll(chart.getAllFigures());
		setContent(list);
		list.getSelectionModel().selectedItemProperty().addListener((ob, o, n) -> {
			Figure f = (Figure)n;
			if (f != null && f.getContainer() != null) f.getContainer().select(f, false);
			chart.redraw();
		});
		Button deleteButton = createButton("BTN_DELETE", e -> {
			Figure f = (Figure)list.getSelectionModel().getSelectedItem();
			// A study in a pane of its own goes with its pane, as the pane's REMOVE_GRAPH takes it
			if (f.getContainer() instanceof StudyGraph && ((StudyGraph)f.getContainer()).getStudyWrapper() == f) GlobalActions.removeGraph((StudyGraph)f.getContainer());
			// A strategy goes as removeStrategy takes it: an active one stays, with a warning, an inactive one goes with its panel
			else if (f instanceof StrategyStudy) chart.removeStrategy((StrategyStudy)f);
			else if (f instanceof StudyWrapper) ((StudyWrapper)f).getGraph().removeStudy((StudyWrapper)f);
			else if (f.getContainer() != null) f.getContainer().removeFigure(f);
			list.getItems().setAll(chart.getAllFigures());
			chart.redraw();
		});
		setButtons(deleteButton, getCloseButton());
		setUpdater(() -> deleteButton.setDisable(list.getSelectionModel().getSelectedItem() == null));
	}
}
