/*
 * Settings page for chart templates that builds controls seeded from AppSettings, reports whether
 * any control differs from the stored value, and writes the values back on save. isChanged, save
 * and updateState all read the controls that buildContent creates, so buildContent must run first.
 * Saving also informs BarSizeUtil when the effective default template changes.
 */
package ui.settings;

import config.ConfigHost;
import config.SettingsPage;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.TemplateTitle;
import com.melsanex.platform.databean.ChartTemplate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;

public class ChartTemplatesPage extends SettingsPage {
    private ComboBox defaultTemplateBox;
    private ComboBox templateTitleBox;
    private CheckBox useDefaultCheck, overwriteStudiesCheck, confirmOverwriteCheck, linkTemplatesCheck, useDefaultScannerCheck;

    public ChartTemplatesPage(ConfigHost host) {
        super(host, "TITLE_CHART_TEMPLATES", "MSG_CHART_TEMPLATES");
    }

    @Override
    protected void buildContent() {
        // The combo choices are the names of every ChartTemplate, in the order getAll returns
        // them, and the stored default is preselected.
        List<String> templNames = new ArrayList();
        for (ChartTemplate t : ChartTemplate.getAll()) {
            templNames.add(t.getName());
        }
        defaultTemplateBox = createComboBox(templNames, AppSettings.getDefaultTemplate());
        defaultTemplateBox.setMaxWidth(scale(250));
        useDefaultCheck = createCheckBox("LBL_USE_DEFAULT", AppSettings.isUseDefaultTemplate());

        templateTitleBox = createComboBox(TemplateTitle.values(), AppSettings.getTemplateTitle());
        overwriteStudiesCheck =
                createCheckBox("LBL_OVERWRITE_STUDIES", AppSettings.isOverwriteStudies());
        confirmOverwriteCheck = createCheckBox(
                "LBL_CONFIRM_OVERWRITE_STUDIES", AppSettings.isConfirmOverwrite());
        linkTemplatesCheck = createCheckBox("LBL_LINK_TEMPLATES", AppSettings.isLinkTemplates());
        useDefaultScannerCheck =
                createCheckBox("LBL_USE_DEFAULT_SCANNER", AppSettings.isUseDefaultScanner());

        addRow("LBL_DEFAULT_TEMPLATE", createHBox(defaultTemplateBox, useDefaultCheck));
        addRow("LBL_TEMPLATE_TITLE", templateTitleBox);
        addRow("", overwriteStudiesCheck);
        addRow("", confirmOverwriteCheck);
        addRow("", linkTemplatesCheck);
        addRow("", useDefaultScannerCheck);
    }

    @Override
    protected void save() {
        AppSettings.setConfirmOverwrite(confirmOverwriteCheck.isSelected());
        AppSettings.setOverwriteStudies(overwriteStudiesCheck.isSelected());
        AppSettings.setTemplateTitle((TemplateTitle) templateTitleBox.getValue());
        // The previously effective default is read before the setters below overwrite it. It
        // counts as null when the default template was switched off, so "off" and a name compare
        // as different.
        String currentDefault = AppSettings.getDefaultTemplate();
        if (!AppSettings.isUseDefaultTemplate()) {
            currentDefault = null;
        }
        // The new value follows the same rule. For example, old "Swing" enabled with the checkbox
        // now cleared gives "Swing" against null, which calls updateTemplate("Swing", null). If
        // both are disabled, null against null makes no call.
        String newDefault = (String) defaultTemplateBox.getValue();
        if (!useDefaultCheck.isSelected()) {
            newDefault = null;
        }
        AppSettings.setUseDefaultTemplate(useDefaultCheck.isSelected());
        AppSettings.setUseDefaultScanner(useDefaultScannerCheck.isSelected());
        // The box value is stored even when the checkbox is cleared, so the chosen name is kept
        // while the feature is off.
        AppSettings.setDefaultTemplate((String) defaultTemplateBox.getValue());
        AppSettings.setLinkTemplates(linkTemplatesCheck.isSelected());

        // BarSizeUtil is called only when the effective default changes, compared null-aware.
        if (!CollectionUtil.equals(currentDefault, newDefault)) {
            BarSizeUtil.updateTemplate(currentDefault, newDefault);
        }
    }

    @Override
    protected boolean isChanged() {
        // This returns true as soon as any control differs from its stored setting. The title is
        // an enum constant, so reference comparison is enough.
        return !CollectionUtil.equals(defaultTemplateBox.getValue(), AppSettings.getDefaultTemplate())
                || useDefaultCheck.isSelected() != AppSettings.isUseDefaultTemplate()
                || useDefaultScannerCheck.isSelected() != AppSettings.isUseDefaultScanner()
                || overwriteStudiesCheck.isSelected() != AppSettings.isOverwriteStudies()
                || confirmOverwriteCheck.isSelected() != AppSettings.isConfirmOverwrite()
                || linkTemplatesCheck.isSelected() != AppSettings.isLinkTemplates()
                || templateTitleBox.getValue() != AppSettings.getTemplateTitle();
    }

    @Override
    public void updateState() {
        // The default template choice and the scanner option apply only when the default template
        // is used. Overwrite-studies is greyed out while confirmation is checked.
        defaultTemplateBox.setDisable(!useDefaultCheck.isSelected());
        useDefaultScannerCheck.setDisable(!useDefaultCheck.isSelected());
        overwriteStudiesCheck.setDisable(confirmOverwriteCheck.isSelected());
    }
}
