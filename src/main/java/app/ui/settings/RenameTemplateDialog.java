/*
 * Renames a chart template through a validated name field. The names of all other templates are
 * rejected as duplicates, and the updater enables OK only when the trimmed text differs from the
 * current name and passes validation. On OK, the active template name is moved along if it pointed
 * at this template, then the template is unregistered under its old name, renamed and registered
 * again.
 */
package app.ui.settings;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.ChartTemplate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * Dialog for renaming chart templates
 */
public class RenameTemplateDialog extends BaseDialog {

	public RenameTemplateDialog(ChartTemplate t) {
		super(false);

		setTitle(translate("TITLE_RENAME_TEMPLATE"));
		setIcon(Icon.STUDY);

		TextField nameField = createTextField(t.getName(), 300, true);

		List<String> names = new ArrayList<>();
		for(ChartTemplate ca:ChartTemplate.getAll())
			names.add(ca.getName());
		// The template's own name is dropped from the list so that keeping it is not reported as a
		// duplicate.
		names.remove(t.getName());
		addValidation(nameField, names, "E_TEMPLATE_EXISTS");

		setButtons(createOkButton(true, e -> {
			String name = nameField.getText();
			// This check must run before setName, while the template still holds its old name.
			if(CollectionUtil.equal(AppSettings.getActiveTemplateName(), t.getName()))
				AppSettings.setActiveTemplateName(name);
			// Removal is keyed by the old name, so it has to happen before setName changes it.
			ChartTemplate.remove(t.getName());
			t.setName(name);
			try {
				ChartTemplate.register(t);
			}
			catch(Exception ex) {
			}
			closeDialog(false);
		}), createCancelButton());

		HBox row = createHBox(createLabel("LBL_NAME"), nameField);
		row.setPadding(insets(15, 5, 5, 5));
		setContent(row);

		setInitialFocus(nameField);
		setUpdater(() -> {
			boolean changed = !CollectionUtil.equal(t.getName(), CollectionUtil.trim(nameField.getText()));
			okButton.setDisable(!changed || isInvalid());
		});
	}
}
