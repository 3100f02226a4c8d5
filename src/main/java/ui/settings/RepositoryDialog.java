/*
 * Lets the user keep the workspace in a database or in a repository directory, choose which
 * categories of settings go with the repository, and edit an ordered list of analysis sources. The
 * constructor seeds every control from the current Workspace and fills the list with clones of its
 * sources. The action button calls applySettings, which compares the chosen directory with the
 * workspace's current one. A directory without an "analysis" folder gets everything written into
 * it by exportData on a background task. Otherwise, after a confirmation, the workspace is updated
 * first and importData then reloads the selected categories. refreshEnabledState and isModified
 * keep the action button disabled until the dialog differs from the workspace.
 */
package ui.settings;

import app.window.BaseDialog;
import app.window.DecoratedStage;
import app.window.LinkedWindow;

import app.config.AnalysisCache;
import app.ui.fonts.UIUtil;

import com.melsanex.platform.common.xml.XmlUtil;
import app.order.OrderPresetDirectory;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.KeymapStore;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.AnalysisSource;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.Defaults;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.GaugePanelInfo;
import com.melsanex.platform.databean.JournalDirectory;
import com.melsanex.platform.databean.MFrameInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.DesktopWindow;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.startup.Startup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;

import org.w3c.dom.Element;

public class RepositoryDialog extends BaseDialog {
	private CheckBox useDatabaseBox;
	private TextField repoDirField;
	private CheckBox includePreferencesBox;
	private CheckBox includeWindowsBox;
	private CheckBox includeWatchListsBox;
	private CheckBox includeScansBox;
	private CheckBox overrideRepositoryBox;
	private CheckBox includeTemplatesBox;
	private CheckBox includeAlertsBox;
	/**
	 * Raw ListView holding AnalysisSource items, so the button handlers cast its selection and
	 * items.
	 */
	private ListView sourcesList;
	private Button browseButton, addButton, removeButton, editButton, moveUpButton, moveDownButton;

	public RepositoryDialog() {
		super(null, false);
		setTitle(translate("TITLE_REPOSITORY"));
		applyIcon(Icon.DATABASE);

		setMessage("MSG_REPOSITORY", 650);
		// The dialog closes only when applySettings returns true; a declined import confirmation
		// or a failed export returns false and leaves it open.
		ButtonBase actionButton = createActionButton(e-> {
			if (applySettings())
				closeWithState(false);
		});
		setButtons(actionButton, createCancelButton());

		Workspace wspace = ServiceHome.getWorkspace();
		useDatabaseBox = createCheckBox("LBL_REPOSITORY_USE_DATABASE", wspace.isUseDatabase());
		repoDirField = createTextField("", 450, false);
		repoDirField.setEditable(false);
		// With no repository directory the field stays empty, which refreshEnabledState counts as
		// missing input while directory mode is selected.
		if (wspace.getRepoDir() != null) repoDirField.setText(wspace.getRepoDir().getAbsolutePath());
		// The field is read-only, so clicking it stands in for the Browse button, but only while
		// directory mode is selected.
		repoDirField.setOnMouseReleased(e-> { if (!useDatabaseBox.isSelected()) browseRepoDirectory(); });
		browseButton = createButton("BTN_BROWSE", e-> browseRepoDirectory());

		includePreferencesBox = createCheckBox("LBL_REPOSITORY_INCLUDE_PREFERENCES", wspace.isIncludePreferences());
		includeWatchListsBox = createCheckBox("LBL_REPOSITORY_INCLUDE_WATCH_LISTS", wspace.isIncludeWatchLists());
		includeTemplatesBox = createCheckBox("LBL_REPOSITORY_INCLUDE_TEMPLATES", wspace.isIncludeTemplates());
		includeWindowsBox = createCheckBox("LBL_REPOSITORY_INCLUDE_WINDOWS", wspace.isIncludeWindows());
		includeScansBox = createCheckBox("LBL_REPOSITORY_INCLUDE_SCANS", wspace.isIncludeScans());
		includeAlertsBox = createCheckBox("LBL_REPOSITORY_INCLUDE_ALERTS", wspace.isIncludeAlerts());

		overrideRepositoryBox = createCheckBox("LBL_OVERRIDE_REPOSITORY", wspace.isOverrideRepository());
		// The list works on clones of the workspace's sources; the workspace receives them only
		// when applySettings calls setAnalysisSources.
		List<AnalysisSource> sources = new ArrayList<>();
		for (AnalysisSource source : wspace.getAnalysisSources())
			sources.add(source.clone());
		sourcesList = createListView(500, 200, true);
		// A click on an empty list opens the add dialog as a shortcut. A double click on a filled
		// list edits, but only while editButton is enabled, which refreshEnabledState limits to
		// exactly one selected item. The buttons are assigned below, before any click can arrive.
		sourcesList.setOnMouseReleased(e->{
			if (e.getButton() != MouseButton.PRIMARY) return;
			if (CollectionUtil.isEmpty(sourcesList.getItems()))
				addButton.fire();
			else if (e.getClickCount() == 2) {
				if (!editButton.isDisable()) editButton.fire();
			}
		});

		// A cancelled dialog or a null source adds nothing, and a source equal to one already
		// listed is skipped, so equal entries never appear twice.
		addButton = createButton("BTN_ADD", e -> {
			AnalysisSourceDialog dialog = new AnalysisSourceDialog(null);
			dialog.showAndWait();
			if (dialog.isCancelled()) return;
			AnalysisSource source = dialog.getSource();
			if (source != null && !sourcesList.getItems().contains(source))
				sourcesList.getItems().add(source);
			refreshEnabledState();
		});

		editButton = createButton("BTN_EDIT", e -> {
			AnalysisSource selected = (AnalysisSource)sourcesList.getSelectionModel().getSelectedItem();
			if (selected == null) return;
			AnalysisSourceDialog dialog = new AnalysisSourceDialog(selected);
			dialog.showAndWait();
			// The edit dialog changes the selected object in place and leaves the item list itself
			// unchanged, so replacing the contents makes the cells redraw. This runs whether or
			// not the edit was cancelled.
			List<AnalysisSource> items = new ArrayList<>(sourcesList.getItems());  // force update
			sourcesList.getItems().setAll(items);
			refreshEnabledState();

		});
		removeButton = createButton("BTN_REMOVE", e -> {
			// Removal works on a copy because the live selection changes as items leave the list.
			// All selected items are dropped in one setAll.
			List<AnalysisSource> items = new ArrayList<>(sourcesList.getItems());
			for (AnalysisSource source : (List<AnalysisSource>)sourcesList.getSelectionModel().getSelectedItems())
				items.remove(source);
			sourcesList.getItems().setAll(items);
			refreshEnabledState();
		});

		moveUpButton = createButton("BTN_UP", e -> { UIUtil.moveSelectedUp(sourcesList); refreshEnabledState(); });
		moveDownButton = createButton("BTN_DOWN", e -> { UIUtil.moveSelectedDown(sourcesList); refreshEnabledState(); });

		sourcesList.getItems().setAll(sources);

		GridPane grid = createGridPane();
		// Two rows of three checkboxes, one for each category that applySettings, exportData and
		// importData act on.
		grid.addRow(0, includePreferencesBox, includeWatchListsBox, includeTemplatesBox);
		grid.addRow(1, includeWindowsBox, includeScansBox, includeAlertsBox);
		grid.setPadding(UIUtil.makeInset(10));

		setContent(createVBox(
				createHeaderLabel("LBL_REPOSITORY"),
				useDatabaseBox,
				createRow(createLabel("LBL_DIRECTORY"), repoDirField, browseButton),
				grid,
				createHeaderLabel("LBL_ANALYSIS_SOURCES"),
				overrideRepositoryBox,
				createRow(sourcesList, createVBox(addButton, editButton, removeButton, moveUpButton, moveDownButton))
		));
	}

	/**
	 * Opens the chooser in the parent of the current repository directory if that still exists,
	 * otherwise in the default directory. A valid choice fills the field and stores its parent as
	 * the new default, so the next browse opens beside it.
	 */
	private void browseRepoDirectory() {
		File dir = AppSettings.getDefaultDirectory();
		if (!CollectionUtil.isBlank(repoDirField.getText())) {
			File current = new File(repoDirField.getText());
			if (current.exists() && current.isDirectory())
				dir = current.getParentFile();
		}
		DirectoryChooser fc = new DirectoryChooser();
		fc.setTitle(translate("TITLE_CHOOSE_REPOSITORY_DIRECTORY"));
		if (dir != null && dir.exists())
			fc.setInitialDirectory(dir);
		File f = fc.showDialog(this);
		if (f == null || !f.exists() || !f.isDirectory()) return;
		repoDirField.setText(f.getAbsolutePath());
		AppSettings.setDefaultDirectory(f.getParentFile());
		refreshEnabledState();
	}

	/**
	 * Progress total is a base of 5, plus 10 per selected category, plus 1 per analysis. For
	 * example, preferences and scans with 40 analyses give 5 + 20 + 40 = 65, and the base 5 is
	 * advanced at once.
	 */
	private void exportData(ProgressDialog dlg) {
		int tasks = 5;
		if (includePreferencesBox.isSelected()) tasks += 10;
		if (includeScansBox.isSelected()) tasks += 10;
		if (includeWatchListsBox.isSelected()) tasks += 10;
		if (includeWindowsBox.isSelected()) tasks += 10;
		if (includeAlertsBox.isSelected()) tasks += 10;
		if (includeTemplatesBox.isSelected()) tasks += 10;

		List<AnalysisInfo> infos = AnalysisDirectory.getAllInfos();
		tasks += infos.size();
		dlg.setTotal(tasks);
		dlg.advance(5);


		// The repository root and its "config" folder are created up front; every selected
		// category writes into config.
		File dir = new File(repoDirField.getText());
		dir.mkdirs();
		File cfgDir = new File(dir, "config");
		cfgDir.mkdirs();

		if (includePreferencesBox.isSelected()) {
			dlg.setMessage("MSG_EXPORTING_PREFERENCES");
			OrderPresetDirectory.save(cfgDir);
			Commission.saveAll(cfgDir);
			TradingHours.saveAll(cfgDir);
			// The JSON writes share one try, so a failure in one of them skips the rest of that
			// group. Defaults.save and the later categories still run.
			try {
				// json configs
				AppSettings.save(new File(cfgDir, "config.json"));
				KeymapStore.save(new File(cfgDir, "keymap.json"));
				Account.write(new File(cfgDir, "account.json"));
				OrderDirectory.write(new File(cfgDir, "orders.json"));
				ComponentRegistry.saveToFile(new File(cfgDir, "components.json"));
				CustomColumn.write(cfgDir);
				GaugeInfo.write(cfgDir);
				GaugePanelInfo.write(cfgDir);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Defaults are saved last
			Defaults.save(cfgDir);
			dlg.advance(10);
		}

		if (includeScansBox.isSelected()) {
			dlg.setMessage("MSG_EXPORTING_SCANS");
			ScanInfo.saveAll(cfgDir);
			dlg.advance(10);
		}

		if (includeWatchListsBox.isSelected()) {
			dlg.setMessage("MSG_EXPORTING_WATCHLISTS");
			WatchListDirectory.write(cfgDir);
			dlg.advance(10);
		}

		if (includeWindowsBox.isSelected()) {
			dlg.setMessageAndProgress("MSG_EXPORTING_WINDOWS", 0);
			BarSizeUtil.saveWindows(cfgDir);
			dlg.advance(10);
		}

		if (includeAlertsBox.isSelected()) {
			dlg.setMessage("MSG_EXPORTING_ALERTS");
			AlertDirectory.saveAll(cfgDir);
			dlg.advance(10);
		}

		if (includeTemplatesBox.isSelected()) {
			dlg.setMessage("MSG_EXPORTING_TEMPLATES");
			ChartTemplate.saveAll(cfgDir);
			dlg.advance(10);
		}

		dlg.setMessage("MSG_EXPORTING_ANALYSES");
		// Analyses are always exported, whatever the checkboxes say, under analysis/<instrument
		// type name>/<instrument analysis directory name>/<name>.mwml.
		File analysisDir = new File(dir, "analysis");
		analysisDir.mkdirs();
		for(AnalysisInfo info : infos) {
			try {
				MWInstrument instr = info.getInstrument();
				Analysis a = AnalysisDirectory.load(instr, info.getName());
				// An analysis that loads as null, or one that throws, is skipped without advancing
				// the bar, so progress may stop short of the total before finish.
				if (a == null) continue;
				File typeDir = new File(analysisDir, instr.getType().name());
				typeDir.mkdirs();
				File instrDir = new File(typeDir, instr.getAnalysisDirectory().getName());
				instrDir.mkdirs();
				CollectionUtil.writeFile(new File(instrDir, a.getName() + ".mwml"), a.getData());
				dlg.advance(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		dlg.finish();
	}

	/**
	 * Returns quietly if the repository or its config folder is missing. None of the read and load
	 * calls receives cfgDir; applySettings calls this only after the workspace has been pointed at
	 * the new repository.
	 */
	private void importData(ProgressDialog dlg) {
		File dir = new File(repoDirField.getText());
		if (!dir.exists()) return;
		File cfgDir = new File(dir, "config");
		if (!cfgDir.exists()) return;

		// One step per selected category and three for windows. For example, preferences plus
		// windows give a total of 4.
		int tasks = 0;
		if (includePreferencesBox.isSelected()) tasks++;
		if (includeScansBox.isSelected()) tasks++;
		if (includeWatchListsBox.isSelected()) tasks++;
		if (includeWindowsBox.isSelected()) tasks += 3;
		if (includeAlertsBox.isSelected()) tasks++;
		if (includeTemplatesBox.isSelected()) tasks++;
		dlg.setTotal(tasks);

		// Import all items before importing windows
		if (includeTemplatesBox.isSelected()) {
			dlg.setMessageAndProgress(translate("MSG_RESTORING_TEMPLATES"), 0);
			ChartTemplate.read();
			dlg.advance(1);
		}
		if (includePreferencesBox.isSelected()) {
			dlg.setMessageAndProgress(translate("MSG_RESTORING_CFG"), 0);
			OrderPresetDirectory.clear();

			Commission.load();
			TradingHours.load();
			AppSettings.load();
			ComponentRegistry.load();
			CustomColumn.read();
			GaugeInfo.read();
			GaugePanelInfo.read();
			Account.read();
			OrderDirectory.read();
			JournalDirectory.load();
			dlg.advance(1);
		}
		if (includeWatchListsBox.isSelected()) {
			dlg.setMessageAndProgress(translate("MSG_RESTORING_WATCHLISTS"), 0);
			WatchListDirectory.read();
			dlg.advance(1);
		}
		if (includeScansBox.isSelected()) {
			dlg.setMessageAndProgress(translate("MSG_RESTORING_SCANS"), 0);
			ScanInfo.read();
			dlg.advance(1);
		}

		if (includeAlertsBox.isSelected()) {
			dlg.setMessageAndProgress(translate("MSG_RESTORING_ALERTS"), 0);
			AlertDirectory.read();
			dlg.advance(1);
		}

		// The analysis cache is reloaded after every other category and before any window is
		// reopened.
		AnalysisCache.reload();
		// Windows are imported last
		if (includeWindowsBox.isSelected()) {
			// JSON layout: on the FX thread, every window except the Console and this dialog is
			// closed, then the Console's own window, then Startup.loadWindows rebuilds them.
			// runAndWait holds this background task until that is done.
			File wfile = new File(cfgDir, "windows.json"); // json format
			if (wfile.exists()) {
				UIUtil.runAndWait(() -> {
					for(DecoratedStage stage : BarSizeUtil.getAllWindows()) {
						if (stage instanceof Console || stage == this) continue;
						stage.close();
					}
					Console.getInstance().closeWindow();
					Startup.loadWindows();
				});
			}
			else if (new File(cfgDir, "windows.xml").exists()) { // xml format
				dlg.setMessageAndProgress(translate("MSG_RESTORING_FRAMES"), 0);
				try {
					String csets = CollectionUtil.readText(new File(cfgDir, "console_settings.xml"));
					String clayout = CollectionUtil.readText(new File(cfgDir, "console_layout.xml"));
					if (!CollectionUtil.isBlank(csets) && !CollectionUtil.isBlank(clayout))
						dlg.setMessageAndProgress(translate("MSG_RESTORING_CONSOLE"), 1);

					Element wfElm = XmlUtil.parseFile(new File(cfgDir, "windows.xml")).getDocumentElement();
					// Close all other frames
					dlg.setMessageAndProgress(translate("MSG_RESTORING_FRAMES"), 1);
					// Every linked window except the Console is closed, and the frame registry and
					// desktop windows are cleared before frames are rebuilt from windows.xml.
					for(LinkedWindow w: BarSizeUtil.getAllLinkedWindows()) {
						if (w instanceof Console) continue;
						w.closeWindow();
					}
					MFrameInfo.removeAll();
					DesktopWindow.clearAll();
					List<Element> frames = XmlUtil.getChildElements("frame", wfElm);
					// Each frame needs a "type" attribute that names an Enums.FrameType constant,
					// or it is printed and skipped. The config, layout and instrument children are
					// optional, and a failing frame does not stop the rest.
					for (Element frame : frames) {
						try {
							DesktopWindow w = null;
							Enums.FrameType type = null;
							try { type = Enums.FrameType.valueOf(frame.getAttribute("type")); } catch (Exception ex) { ex.printStackTrace(); continue; }
							MFrameInfo mf = new MFrameInfo(type);
							Element cfgElm = XmlUtil.getChildElement("config", frame);
							if (cfgElm != null) mf.setConfig(XmlUtil.parseElement(cfgElm));
							Element layoutElm = XmlUtil.getChildElement("layout", frame);
							if (layoutElm != null) mf.setLayout(XmlUtil.parseElement(layoutElm));
							Element instrElm = XmlUtil.getChildElement("instrument", frame);
							if (instrElm != null) mf.setInstrument(MWInstrument.read(instrElm));
							mf.setName(frame.getAttribute("name"));
							mf.setOpen(CollectionUtil.parseBoolean(frame.getAttribute("open")));
							MFrameInfo.register(mf);
						} catch (Exception ex) { ex.printStackTrace(); }
					}
					// Frames are opened on the FX thread while this task waits. The Console is
					// then queued to the front so it ends above the restored frames.
					UIUtil.runAndWait(() -> Startup.loadMFrames(MFrameInfo.getMFrames()));
					Platform.runLater(() -> Console.getInstance().toFront());
					dlg.advance(1);
				} catch (Exception ex) { ex.printStackTrace(); }
			}
			dlg.finish();
		}
	}

	/**
	 * Database mode disables the directory field, Browse and all six category boxes. The source
	 * buttons follow the selection, and Edit needs exactly one item. The action button stays
	 * disabled when nothing differs from the workspace, or when directory mode is chosen with an
	 * empty path.
	 */
	@Override
	public void refreshEnabledState() {
		boolean useDatabase = useDatabaseBox.isSelected();
		repoDirField.setDisable(useDatabase);
		browseButton.setDisable(useDatabase);
		
		includePreferencesBox.setDisable(useDatabase);
		includeWatchListsBox.setDisable(useDatabase);
		includeWindowsBox.setDisable(useDatabase);
		includeScansBox.setDisable(useDatabase);
		includeAlertsBox.setDisable(useDatabase);
		includeTemplatesBox.setDisable(useDatabase);
		overrideRepositoryBox.setDisable(false);
		addButton.setDisable(false);

		List<AnalysisSource> selected = sourcesList.getSelectionModel().getSelectedItems();
		boolean disable = CollectionUtil.isEmpty(selected);
		removeButton.setDisable(disable);
		moveUpButton.setDisable(disable);
		moveDownButton.setDisable(disable);
		editButton.setDisable(disable || selected.size() > 1);

		if (!isModified())
			okButton.setDisable(true);
		else if (!useDatabaseBox.isSelected() && CollectionUtil.isBlank(repoDirField.getText()))
			okButton.setDisable(true);
		else
			okButton.setDisable(false);
	}

	/**
	 * The field is normalized and a path that does not exist becomes null. Export or import is
	 * considered only in directory mode, with an existing directory that differs from the current
	 * one.
	 */
	private boolean applySettings() {
		Workspace wspace = ServiceHome.getWorkspace();
		File curRepoDir = wspace.getRepoDir();
		String d = CollectionUtil.normalizePath(repoDirField.getText()); 
		File repoDir = CollectionUtil.isBlank(d) ? null : new File(d);
		if (repoDir != null && !repoDir.exists()) repoDir = null;
		boolean doImport = false;

		if (!useDatabaseBox.isSelected() && repoDir != null && !CollectionUtil.equal(repoDir, curRepoDir)) {
			File analysisDir = new File(repoDir, "analysis");
			if (!analysisDir.exists()) { // If analysis directory doesn't exist, export
				// Export runs as a CommonContext task while showPaneAndWait blocks. The task pops
				// the pane after a 50 ms delay on the FX thread, and the one-element array carries
				// the failure flag out of the lambda. The dialog stays open if export threw or the
				// analysis folder was not created.
				ProgressDialog pgd = new ProgressDialog(10);
				pgd.setMessage(translate("TITLE_EXPORTING_SETTINGS"));
				final boolean[] exportFailed = {false};
				CommonContext.addTask(() -> {
					try {
						AnalysisCache.flush();
						exportData(pgd);
					} catch (Exception e) { e.printStackTrace(); exportFailed[0] = true; }
					UIUtil.runLaterDelayed(this::popPane, 50);
				});
				showPaneAndWait(pgd);
				if (exportFailed[0] || !analysisDir.exists()) return false;
				showInfoDialog("TITLE_EXPORT_COMPLETE", "MSG_EXPORT_COMPLETE");
			}
			else {
				// Ask to import only if something is selected and the repository has settings
				boolean importSettings = includePreferencesBox.isSelected()
						|| includeWindowsBox.isSelected()
						|| includeWatchListsBox.isSelected()
						|| includeScansBox.isSelected()
						|| includeTemplatesBox.isSelected()
						|| includeAlertsBox.isSelected();

				File repoCfgDir = new File(repoDir, "config");
				// Import is offered only when the config folder exists, is a directory and holds
				// at least one file.
				if (repoCfgDir.exists() && importSettings && repoCfgDir.isDirectory() && !CollectionUtil.isEmptyArray(repoCfgDir.listFiles())) {
					if (!confirmSynchronously("TITLE_IMPORT_REPOSITORY_SETTINGS", translate("MSG_IMPORT_REPOSITORY_SETTINGS", repoDirField.getText()))) return false;
					doImport = true;
				}
			}
		}

		// Runs only on the switch from directory mode to database mode, before the workspace flag
		// changes.
		if (!wspace.isUseDatabase() && useDatabaseBox.isSelected()) {
			AnalysisDirectory.migrateFromDatabase();
			AnalysisCache.flush();
		}
		List<AnalysisSource> oldSources = wspace.getAnalysisSources();
		// A missing directory forces database mode. For example, directory mode with a deleted
		// path is stored as database mode with a null repository directory.
		wspace.setUseDatabase(useDatabaseBox.isSelected() || repoDir == null);
		wspace.setRepoDir(repoDir);
		wspace.setIncludePreferences(includePreferencesBox.isSelected());
		wspace.setIncludeWindows(includeWindowsBox.isSelected());
		wspace.setIncludeWatchLists(includeWatchListsBox.isSelected());
		wspace.setIncludeScans(includeScansBox.isSelected());
		wspace.setIncludeTemplates(includeTemplatesBox.isSelected());
		wspace.setIncludeAlerts(includeAlertsBox.isSelected());
		wspace.setOverrideRepository(overrideRepositoryBox.isSelected());
		// The workspace receives the ListView's own item list, in its current order.
		wspace.setAnalysisSources(sourcesList.getItems());
		AnalysisCache.reload();

		// Importing is done after all settings have been applied
		if (doImport) {
			ProgressDialog pgd = new ProgressDialog(10);
			pgd.setMessage(translate("TITLE_IMPORTING_SETTINGS"));
			// Import has no failure flag: errors are printed and the completion message is shown
			// anyway.
			CommonContext.addTask(() -> {
				try {
					importData(pgd);
				} catch (Exception e) { e.printStackTrace(); }
				UIUtil.runLaterDelayed(this::popPane, 50);
			});
			showPaneAndWait(pgd);
			showInfoDialog("TITLE_IMPORT_COMPLETE", "MSG_IMPORT_COMPLETE");
		}
		else if (!CollectionUtil.sameItems(oldSources, wspace.getAnalysisSources())) {
			AnalysisCache.reload();
		}
		return true;
	}

	/**
	 * Mirrors the normalization in applySettings, except that database mode forces the directory
	 * to null, so a path left in the field does not count as a change. The sources compare by
	 * sameItems against the workspace list.
	 */
	private boolean isModified() {
		Workspace wspace = ServiceHome.getWorkspace();
		String d = useDatabaseBox.isSelected() ? null : CollectionUtil.normalizePath(repoDirField.getText()); 
		File dir = CollectionUtil.isBlank(d) ? null : new File(d);
		if (dir != null && !dir.exists()) dir = null;

		return useDatabaseBox.isSelected() != wspace.isUseDatabase()
			|| !CollectionUtil.equal(dir, wspace.getRepoDir())
			|| includePreferencesBox.isSelected() != wspace.isIncludePreferences()
			|| includeWindowsBox.isSelected() != wspace.isIncludeWindows()
			|| includeWatchListsBox.isSelected() != wspace.isIncludeWatchLists()
			|| includeTemplatesBox.isSelected() != wspace.isIncludeTemplates()
			|| includeAlertsBox.isSelected() != wspace.isIncludeAlerts()
			|| overrideRepositoryBox.isSelected() != wspace.isOverrideRepository()
			|| includeScansBox.isSelected() != wspace.isIncludeScans()
			|| !CollectionUtil.sameItems(sourcesList.getItems(), wspace.getAnalysisSources())
			;
	}
}
