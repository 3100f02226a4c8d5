package app.ui.settings;

import app.config.ActionRecorder;
import app.config.KeyActionHandler;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.Guide;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Edits a guide of a graph: whether it is shown and, for a guide the user placed, its label and
 * (for a horizontal guide) its price. The change of a placed guide is one undoable step of the
 * graph's model.
 */
public class GuideSettingsDialog extends BaseDialog {

	public GuideSettingsDialog(Graph graph, Guide guide) {
		super(false);
		setTitle(translate("TITLE_GUIDE_SETTINGS"));
		setIcon(Icon.PREFERENCES);
		KeyActionHandler action = guide.getAction();
		GridPane grid = getGridPane();
		int row = 0;
		CheckBox visibleBox = createCheckBox("LBL_VISIBLE", guide.isVisible());
		grid.addRow(row++, visibleBox);
		CheckBox labelBox = createCheckBox("LBL_SHOW_LABEL", action == null || action.isLabelVisible());
		TextField priceField = createDecimalField(action == null ? 0 : action.getValue(), true);
		boolean hasPrice = action != null && action.isHorizontal();
		if (action != null) grid.addRow(row++, labelBox);
		if (hasPrice) grid.addRow(row++, createLabel("LBL_PRICE"), priceField);

		setButtons(createOkButton(e -> {
			guide.setVisible(visibleBox.isSelected());
			if (action != null) {
				ActionRecorder model = graph.getDataModel();
				model.beginChange();
				action.setLabelVisible(labelBox.isSelected());
				if (hasPrice) {
					double price = graph.getInstrument().round(CollectionUtil.toDouble(priceField.getText().trim()));
					action.setValue(price);
					guide.setValue(price);
				}
				model.endChange();
			}
			graph.repaint();
			closeDialog(false);
		}), createCancelButton());
	}
}
