/*
 * Saves a ratio preset under a name typed in or picked from the list of existing preset names;
 * picking copies the name into the field and a double-click fires OK. Save asks before overwriting
 * an existing name, then gives the preset the name and registers it. Delete removes the selected
 * preset and reloads the list. The updater disables Save for blank or reserved names and Delete
 * for no selection or a built-in preset.
 */
package app.ui.settings;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.RatioPreset;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class SaveRatioPresetDialog extends BaseDialog {

	public SaveRatioPresetDialog(RatioPreset rp) {
		super(false);

		setTitle(translate("TITLE_SAVE_RATIO_PRESET"));
		setIcon(Icon.SAVE_AS);
		setMessage("MSG_SAVE_RATIO_PRESET", 500);

		TextField nameField = createTextField("", 300, true);
		setupField(nameField);

		ListView<String> list = createList(400, 200, false);
		list.getSelectionModel().selectedItemProperty().addListener(e -> {
			nameField.setText(list.getSelectionModel().getSelectedItem());
			// Re-runs the updater so both buttons follow the new selection.
			updateControls();
		});
		list.setOnMouseClicked(e -> {
			if(UIUtil.isDoubleClick(e))
				okButton.fire();
		});
		list.getItems().setAll(RatioPreset.getNames());

		VBox v = createVBox(10, createHBox(createLabel("LBL_NAME"), nameField), list);
		setContent(v);

		setInitialFocus(nameField);

		Button deleteButton = createDeleteButton("BTN_DELETE", true, (e) -> {
			// The updater keeps Delete disabled unless the selection is a registered, non-built-in
			// preset.
			RatioPreset t = RatioPreset.get(list.getSelectionModel().getSelectedItem());
			RatioPreset.delete(t);
			list.getItems().setAll(RatioPreset.getNames());
		});

		setButtons(new ButtonBase[] {
			createPrimaryButton("BTN_SAVE", true, (e) -> {
				String name = CollectionUtil.trim(nameField.getText());
				RatioPreset found = RatioPreset.get(name);
				if(found != null) {
					// confirmSync waits for the answer; declining leaves the dialog open with the
					// name unchanged.
					if(!confirmSync("TITLE_OVERWRITE_EXISTING_PRESET", translate("MSG_OVERWRITE_EXISTING_PRESET", name)))
						return;
				}
				// The preset passed in is renamed and registered itself.
				rp.setName(name);
				RatioPreset.register(rp);
				closeDialog(false);
			}),
			deleteButton,
			createCancelButton()
		});

		setUpdater(() -> {
			String name = CollectionUtil.trim(nameField.getText());
			okButton.setDisable(CollectionUtil.isBlank(name) || RatioPreset.isReserved(name));
			RatioPreset t = RatioPreset.get(list.getSelectionModel().getSelectedItem());
			deleteButton.setDisable(t == null || t.isBuiltIn());
		});
	}

}
