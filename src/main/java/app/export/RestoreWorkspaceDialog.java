package app.export;

import app.config.AnalysisCache;
import app.order.OrderPresetDirectory;
import app.settings.UserSettings;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;
import app.window.LinkedWindow;
import com.melsanex.platform.common.xml.XmlUtil;

import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.command.CommandFactory;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.FrameType;
import com.melsanex.platform.common.PlatformConfig;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.Defaults;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.GaugePanelInfo;
import com.melsanex.platform.databean.MFrameInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.premium_study.hurst.HurstSettings;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.component.ProgressListener;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.DesktopWindow;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.startup.Startup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.filechooser.FileSystemView;

import org.json.JSONArray;
import org.w3c.dom.Element;

public class RestoreWorkspaceDialog extends BaseDialog {
	private CheckBox windowsBox, preferencesBox, watchlistsBox, scansBox, strategyAnalysesBox, deleteAnalysesBox;

  public RestoreWorkspaceDialog() {
  	super(null, false);
  	setTitle(translate("TITLE_RESTORE_WORKSPACE"));
  	setIcon(Icon.RESTORE_BACKUP);
  	setMessage("MSG_RESTORE_WORKSPACE", 500);

  	var fileField = createTextField("", 400, true);
  	fileField.setEditable(false);

  	var browseButton = createButton("BTN_BROWSE", (e) -> {
    	var dir = AppSettings.getLastBackupDir();
    	if (dir == null) dir = FileSystemView.getFileSystemView().getHomeDirectory();
    	var fc = new FileChooser();
    	if (dir != null && dir.isDirectory() && dir.exists()) fc.setInitialDirectory(dir);
    	fc.setTitle(translate("TITLE_CHOOSE_BACKUP_FILE"));
    	fc.getExtensionFilters().add(new ExtensionFilter(translate("MSG_BACKUP_FILES"), "*.zip", "*.ZIP", "*.mwb", "*.MWB"));
    	var file = fc.showOpenDialog(this);
    	if (file == null) return;
    	AppSettings.setBackupDir(file.getParentFile());
    	AppSettings.setLastBackupDir(file.getParentFile());
    	fileField.setText(file.getAbsolutePath());
  	});
  	// Clicking the read-only path field opens the file chooser, just as the browse button does.
  	fileField.setOnMouseReleased(e -> browseButton.fire());

  	windowsBox = createCheckBox("LBL_RESTORE_WINDOWS", AppSettings.isRestoreWindows(), e -> AppSettings.setRestoreWindows(windowsBox.isSelected()));
  	preferencesBox = createCheckBox("LBL_RESTORE_PREFERENCES", AppSettings.isRestorePreferences(), e -> AppSettings.setRestorePreferences(preferencesBox.isSelected()));
  	watchlistsBox = createCheckBox("LBL_RESTORE_WATCHLISTS", AppSettings.isRestoreWatchlists(), e -> AppSettings.setRestoreWatchlists(watchlistsBox.isSelected()));
  	scansBox = createCheckBox("LBL_RESTORE_SCANS", AppSettings.isRestoreScans(), e -> AppSettings.setRestoreScans(scansBox.isSelected()));
  	strategyAnalysesBox = createCheckBox("LBL_RESTORE_STRATEGY_ANALYSES", AppSettings.isRestoreStrategyAnalyses(), e -> AppSettings.setRestoreStrategyAnalyses(strategyAnalysesBox.isSelected()));
  	deleteAnalysesBox = createCheckBox("LBL_DELETE_EXISTING_ANALYSES", AppSettings.isDeleteExistingAnalyses(), e -> AppSettings.setDeleteExistingAnalyses(deleteAnalysesBox.isSelected()));

  	int r = 0;
  	var g = createGridPane();
  	g.setHgap(scale(20));
   	g.addRow(r++, windowsBox, preferencesBox);
   	g.addRow(r++, watchlistsBox, scansBox);
   	g.addRow(r++, strategyAnalysesBox, deleteAnalysesBox);
  	VBox.setMargin(g, insets(15, 0, 0, 20));

  	var box = new VBox(getSpacing(), createRow(createLabel("LBL_BACKUP_FILE"), fileField, browseButton), g);
  	box.setAlignment(Pos.TOP_LEFT);
  	setContent(box);

  	setButtons(createDefaultButton("BTN_RESTORE",  e -> {
   		var file = new File(fileField.getText());
   		// .mwb files are XML backups, anything else is treated as a zip archive
   		if (file.getName().toUpperCase().endsWith("MWB")) {
   			restoreXmlBackup(file);
   		}
   		else {
     		restoreZipBackup(file);
     		// The zip restore leaves only the console open, so the remaining windows are reloaded
     		// from the restored files here; the XML path restores its frames itself.
     		if (windowsBox.isSelected()) {
     			Console.getReplayController2().iconifyLinked();
     			Startup.loadWindows2();
     		}
   		}
   		Util.log.info("Backup restored: " + file.getPath());
    	closeDialog(false);
  	}), createCancelButton());
  	// The restore button stays disabled until a backup file has been chosen.
  	setValidator(() -> { okButton.setDisable(Util.isEmpty(fileField.getText())); });
  }
	
	private void restoreZipBackup(File file) {
		// Twenty progress steps cover the base restore; restoring windows adds ten more for the
		// console and frame steps.
		var total = 20;
		if (windowsBox.isSelected()) total+= 10;
		var dlg = new ProgressDialog(total);
		dlg.setTitleKey("TITLE_RESTORING_WORKSPACE");

		Util.log.info("Restoring from backup: " + file.getPath());

		// The restore runs as a background task, so the unzip and file copies do not block the UI
		// while the progress dialog is shown. It starts once the dialog is up: a message it shows
		// goes over the dialog, and its closeProgress takes the dialog, not the message.
		UIUtil.runLaterOnFx(() -> CommonContext.addTask(() -> {
			File tempDir = null;
			try {
				tempDir = Files.createTempDirectory("mwbackup").toFile();
				Util.unzip(file, tempDir);
			}
			catch (Exception e) {
				e.printStackTrace();
				showError("TITLE_INVALID_BACKUP_FILE", "MSG_INVALID_BACKUP_FILE");
				// The temporary directory is removed on every exit path: a bad archive, a declined
				// confirmation, or after the restore.
				Util.deleteDir(tempDir);
				closeProgress();
				return;
			}
			// The user is asked before anything is overwritten; declining leaves the workspace
			// untouched.
			if (!confirm("TITLE_OVERWRITE_EXISTING_ANALYSES", translate("MSG_OVERWRITE_EXISTING_ANALYSES", file.getName()))) {
				Util.deleteDir(tempDir);
				closeProgress();
				return;
			}
			try {
				// Archives with a 'config' folder use the CSV layout
				var configDir = new File(tempDir, "config");
				// Backups without a config folder are restored from JSON files at the archive
				// root; the two layouts differ only in where the files sit and in how instruments
				// are stored.
				if (!configDir.exists()) restoreJsonWorkspace(dlg, tempDir);
				else restoreCsvWorkspace(dlg, tempDir);
			}
			catch (Exception e) {
				showError("TITLE_RESTORE_ERROR", translate("MSG_RESTORE_ERROR", e.getMessage()));
				e.printStackTrace();
			}
			Util.deleteDir(tempDir);
			closeProgress();
		}));
		showProgress(dlg);
	}

  private void restoreXmlBackup(File file) {
  	Element el = null;
  	try {
  		el = XmlUtil.parse(Util.readFile(file)).getDocumentElement();
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		showError("TITLE_INVALID_BACKUP_FILE", "MSG_INVALID_BACKUP_FILE");
  		return;
  	}

  	// Only a document whose root element is "backup" is accepted as an XML backup.
  	if (!Util.isEqual(el.getTagName(), "backup")) {
  		showError("TITLE_INVALID_BACKUP_FILE", "MSG_INVALID_BACKUP_FILE");
  		return;
  	}
  	final Element rootElement = el;

  	// The "created" attribute is shown as a date in the confirmation so the user can see how old
  	// the backup is.
  	long created = Util.parseLong(el.getAttribute("created"));
  	if (!confirm("TITLE_OVERWRITE_EXISTING_ANALYSES", translate("MSG_OVERWRITE_EXISTING_ANALYSES", Util.formatDateTime(created)))) {
  		return;
  	}

		var total = 20;
		if (windowsBox.isSelected()) total += 10;
		var dlg = new ProgressDialog(total);
		dlg.setTitleKey("TITLE_RESTORING_WORKSPACE");

		Util.log.info("Restoring from backup: " + file.getPath());

		UIUtil.runLaterOnFx(() -> CommonContext.addTask(() -> {
			try {
				restoreXmlWorkspace(dlg, rootElement);
			}
			catch (Exception e) {
				showError("TITLE_RESTORE_ERROR", translate("MSG_RESTORE_ERROR", e.getMessage()));
				e.printStackTrace();
			}
			closeProgress();
		}));
		showProgress(dlg);
  }

  private void restoreXmlWorkspace(ProgressListener dlg, Element rootElement) {
  	var workspace = ServiceHome.getWorkspace();

  	var dir = workspace.getConfigDir();
  	// The config directory is deleted and recreated empty before anything is read back, so no
  	// settings from the current workspace survive an XML restore.
  	// Services are stopped before any workspace data is replaced and are always restarted in the
  	// finally block, even if the restore fails partway.
  	ServiceHome.stopAll();
  	try {
  		Util.deleteDir(dir);
  		dir.mkdirs();

  		var el = XmlUtil.getChild("instruments", rootElement);
  		if (el != null) {
     		var el2 = XmlUtil.getChild("custom_trading_hours", rootElement);
     		if (el2 != null) {
       		for (var el3: XmlUtil.getChildren("trading_hours", el2)) {
       			var th = new TradingHours();
       			th.read(el3);
       			TradingHours.register(th);
       		}
     		}

     		dlg.onMessage(translate("MSG_RESTORING_INSTR"), 0);
    		for (var el3: XmlUtil.getChildren("instrument", el)) {
    			try {
        		var symbol = el3.getAttribute("symbol");
        		// A symbol with leading or trailing whitespace is skipped rather than registered,
        		// since it would not match the trimmed symbol used elsewhere.
        		if (!Util.isEqual(symbol, symbol.trim())) {
        			Util.log.warning("RestoreWorkspace() skipping bad instrument <" + symbol + ">");
        			continue;
        		}
    				MWInstrument.read(el3);
    			}
    			catch (Exception e) { e.printStackTrace(); }
    		}
  		}

  		var el2 = XmlUtil.getChild("chart_templates", rootElement);
  		if (el2 != null) {
    		ChartTemplate.clear();
    		for (var el3: XmlUtil.getChildren("template_wrapper", el2)) {
    			try {
        		var name = el3.getAttribute("name");
        		if (Util.isEmpty(name)) continue;
      			var data = XmlUtil.getText(el3);
      			if (Util.isEmpty(data)) continue;
      			var ct = new ChartTemplate(name);
      			ct.setData(data.trim());
      			ChartTemplate.register(ct);
    			}
    			catch (Exception e) { e.printStackTrace(); }
    		}
    		ChartTemplate.saveAll();
  		}

  		if (preferencesBox.isSelected()) {
    		dlg.onMessage(translate("MSG_RESTORING_CFG"), 0);
    		var el3 = XmlUtil.getChild("config", rootElement);
    		if (el3 != null) {
    			try { AppSettings.read(el3, true); }
    			catch (Exception e) { e.printStackTrace(); }
    			UserSettings.applyFontSizes();
    			reloadConfigPanels();
    		}
  		}

  		var analysisList = XmlUtil.getChildren("analysis_wrapper", rootElement);
  		// Progress total is raised by one step per analysis, matching the one-step message sent
  		// for each analysis in the loop below.
  		dlg.onProgress(analysisList.size());

  		if (watchlistsBox.isSelected()) {
    		el = XmlUtil.getChild("watchlists", rootElement);
    		if (el != null && !Util.isNullOrEmpty(XmlUtil.getChildren("wl_wrapper", el))) {
      		dlg.onMessage(translate("MSG_RESTORING_WATCHLISTS"), 10);
      		for (var wl: WatchListDirectory.readWatchLists(el)) {
      			WatchListDirectory.replace(wl);
      		}
    		}
  		}

  		if (scansBox.isSelected()) {
    		// Existing scans are cleared whenever scans are restored, so a backup with no scans
    		// leaves an empty scan list, which is then saved.
    		ScanInfo.clear();
    		el = XmlUtil.getChild("scans", rootElement);
    		if (el != null && !Util.isNullOrEmpty(XmlUtil.getChildren("scan_wrapper", el))) {
      		dlg.onMessage(translate("MSG_RESTORING_SCANS"), 10);
      		ScanInfo.readScans(rootElement);
    		}
    		ScanInfo.saveAll();
  		}
  		
  		if (deleteAnalysesBox.isSelected()) {
  			if (workspace.isUseDatabase()) {
  				// With database storage the database rows are deleted, when a database exists, and
  				// the analysis directory is removed; with file storage only the directory contents
  				// are cleared.
  				if (Workspace.hasDB()) CommandFactory.createCmd("DELETE_ALL_ANALYSES").execute();
  				Util.deleteDir(workspace.getAnalysisDir());
  			}
  			else Util.clearDir(workspace.getAnalysisDir());
  		}
  		
  		dlg.onMessage(translate("MSG_RESTORING_ANALYSES"), 10);
  		// Starts with every analysis key the cache knows; each restored analysis removes its own
  		// key, so what remains afterwards is the set of analyses absent from the backup.
  		var pendingDeletions = AnalysisCache.getKeys();
  		for (var el3: analysisList) {
  			try {
      		dlg.onMessage(translate("MSG_RESTORING_ANALYSES"), 1);
      		var el4 = XmlUtil.getChild("analysis", el3);
      		var name = el3.getAttribute("name");
      		var updated = Util.parseLong(el3.getAttribute("updated"));

      		var instr = MWInstrument.read(XmlUtil.getChild("instrument", el4));
      		if (instr == null) continue;
      		var analysis = new Analysis(name, instr);
      		analysis.setLastUpdated(updated);
      		var data = XmlUtil.getContent(el4);
      		analysis.setData(data);
    			AnalysisDirectory.write(analysis, false);
  				AnalysisCache.update(analysis);
  				// The key is built as symbol, a dot, the exchange text, a colon, then the analysis
  				// name, for example "ES.CME:Waves". It must match the format AnalysisCache.getKeys
  				// returns, or restored analyses would stay in the pending set.
  				var key = analysis.getInstrument().getSymbol() + "." + Util.toStr(analysis.getInstrument().getExchange()) + ":" + analysis.getName();
  				pendingDeletions.remove(key);
  			}
  			catch (Throwable t) { t.printStackTrace(); }
  		}
  		// Only when the user chose to delete existing analyses are the leftover keys removed from
  		// the cache. Otherwise analyses not in the backup are kept.
  		if (deleteAnalysesBox.isSelected()) {
    		for (var k: pendingDeletions) {
    			try { AnalysisCache.delete(k); }
    			catch (Throwable t) { t.printStackTrace(); }
    		}
  		}

  		el = XmlUtil.getChild("console_settings", rootElement);
  		if (windowsBox.isSelected() && el != null) {
    		var consoleSettings = XmlUtil.getText(el);
    		var consoleLayout = "";
    		el2 = XmlUtil.getChild("console_layout", rootElement);
    		if (el2 != null) consoleLayout = XmlUtil.getText(el2);
    		dlg.onMessage(translate("MSG_RESTORING_CONSOLE"), 1);
    		final var layout = consoleLayout;
    		UIUtil.runAndWait(() -> {
    			try { Console.getReplayController2().showStatus(consoleSettings, layout); }
    			catch (Exception e) { e.printStackTrace(); }
    		});
    		dlg.onMessage(translate("MSG_RESTORING_CONSOLE"), 9);
  		}

  		el = XmlUtil.getChild("frames", rootElement);
  		if (windowsBox.isSelected() && el != null) {
    		dlg.onMessage(translate("MSG_RESTORING_FRAMES"), 1);
    		UIUtil.runAndWait(() -> {
    			var list = BarSizeUtil.getWindows();
    			for (var w: list) {
    				// The main console and this dialog stay open; every other window is closed
    				// before frame definitions are rebuilt.
    				if (w instanceof Console || w == this) continue;
    				w.close();
    			}
    		});
    		MFrameInfo.removeAll();
    		DesktopWindow.clearAll();

    		// A frame whose type attribute is not a known FrameType is logged and skipped, and the
    		// remaining frames are still restored.
    		FrameType type = null;
    		for (var el3: XmlUtil.getChildren("frame", el)) {
    			try {
    				type = null;
    				try {
    					type = FrameType.valueOf(el3.getAttribute("type"));
    				}
    				catch (Exception ex) { ex.printStackTrace(); continue; }
    				var info = new MFrameInfo(type);
    				var el4 = XmlUtil.getChild("config", el3);
    				if (el4 != null) info.setConfig(XmlUtil.getText(el4));
    				el4 = XmlUtil.getChild("layout", el3);
    				if (el4 != null) info.setLayout(XmlUtil.getText(el4));
    				el4 = XmlUtil.getChild("instrument", el3);
    				if (el4 != null) {
      				var instr = MWInstrument.read(el4);
      				info.setInstrument(instr);
    				}
    				info.setName(el3.getAttribute("name"));
    				info.setOpen(Util.parseBoolean(el3.getAttribute("open")));
    				MFrameInfo.register(info);
    			}
    			catch (Exception e) { e.printStackTrace(); }
				}
    		dlg.onMessage(translate("MSG_RESTORING_FRAMES"), 1);
    		// Frames are loaded on the UI thread and the worker waits for them, so progress only
    		// advances once the windows exist.
    		UIUtil.runAndWait(() -> Startup.loadMFrames(MFrameInfo.getMFrames())); 
      	dlg.onMessage(translate("MSG_RESTORING_FRAMES"), 8);
  		}

  		AnalysisCache.refresh();
  		// Runs after the restore work so the console ends up in front of any windows just opened.
  		Platform.runLater(() -> Console.getReplayController2().toFront());
  		BarSizeUtil.updateAll();
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		throw new RuntimeException(e.getMessage(), e);
  	}
  	finally { ServiceHome.startAll(); }
  }
  
  private void restoreJsonWorkspace(ProgressListener dlg, File backupDir) {
  	var workspace = ServiceHome.getWorkspace();

  	ServiceHome.stopAll();
  	try {
  		var f1 = new File(backupDir, "trading_hours.json");
  		var f2 = new File(Workspace.findDir("trading_hours"), "trading_hours.json");
  		Util.copyFile(f1, f2);
  		TradingHours.load();

  		var jsonStr = Util.readFile(new File(backupDir, "instruments.json"));
  		if (!Util.isEmpty(jsonStr)) {
    		dlg.onMessage(translate("MSG_RESTORING_INSTR"), 0);
    		var jsonSymbols = new JSONArray(jsonStr).asStringList();
    		Util.log.info("RestoreWorkspaceDialog::restoreFromBackup() restoring: "  + jsonSymbols.size() + " instruments");
    		for (var symbol: jsonSymbols) {
    			MWInstrument.read(symbol);
    		}
  		}
  		
  		var customJsonStr = Util.readFile(new File(backupDir, "custom_instruments.json"));
  		if (!Util.isEmpty(customJsonStr)) {
    		dlg.onMessage(translate("MSG_RESTORING_INSTR"), 0);
    		// Prints the raw custom instrument JSON to standard error before parsing it.
    		System.err.println(customJsonStr);
    		try {
      		var jsonArray = new JSONArray(customJsonStr).asObjList();
      		Util.log.info("RestoreWorkspaceDialog::restoreFromBackup() restoring: "  + jsonArray.size() + " custom instruments");
      		for (var obj: jsonArray) {
      			// A custom instrument that already exists is updated in place; otherwise a new one
      			// is created and registered.
      			MWInstrument instr = MWInstrument.get(obj.str("symbol"), obj.str("exchange"));
      			if (instr != null) instr.fromJSON(obj);
      			else MWInstrument.createAndRegister(new MWInstrument(obj));
      		}
    		}
    		catch (Exception ex) { 
    			ex.printStackTrace();
    			Util.log.warning("RestoreWorkspaceDialog::restoreFromBackup() error restoring custom instruments: " + ex.getMessage());
    		}
  		}

  		f1 = new File(backupDir, "account.json");
  		f2 = new File(Workspace.findDir("account"), "account.json");
  		Util.copyFile(f1, f2);
  		Account.read();

  		f1 = new File(backupDir, "alert_history.json");
  		f2 = new File(Workspace.findDir("alert_history.json"), "alert_history.json");
  		Util.copyFile(f1, f2);

  		f1 = new File(backupDir, "alerts.json");
  		f2 = new File(Workspace.findDir("alerts.json"), "alerts.json");
  		Util.copyFile(f1, f2);

  		AlertDirectory.read();

  		f1 = new File(backupDir, "commissions.json");
  		f2 = new File(Workspace.findDir("commissions.json"), "commissions.json");
  		Util.copyFile(f1, f2);

  		Commission.load();

  		f1 = new File(backupDir, "order_presets.json");
  		f2 = new File(Workspace.findDir("order_presets.json"), "order_presets.json");
  		Util.copyFile(f1, f2);

  		OrderPresetDirectory.read();

  		f1 = new File(backupDir, "orders.json");
  		f2 = new File(Workspace.findDir("orders.json"), "orders.json");
  		Util.copyFile(f1, f2);

  		OrderDirectory.read();

  		f1 = new File(backupDir, "templates.json");
  		f2 = new File(Workspace.findDir("templates.json"), "templates.json");
  		Util.copyFile(f1, f2);

  		ChartTemplate.read();

  		f1 = new File(backupDir, "ofa.json");
  		f2 = new File(Workspace.findDir("ofa.json"), "ofa.json");
  		Util.copyFile(f1, f2);

  		OFASettings.load();

  		f1 = new File(backupDir, "hurst.json");
  		f2 = new File(Workspace.findDir("hurst.json"), "hurst.json");
  		Util.copyFile(f1, f2);

  		HurstSettings.load();
  		
  		if (preferencesBox.isSelected()) {
    		dlg.onMessage(translate("MSG_RESTORING_CFG"), 0);

    		f1 = new File(backupDir, "settings.json");
    		// settings.json goes to the working directory rather than a workspace subfolder, and
    		// is only copied when the backup contains it.
    		if (f1.exists()) {
      		f2 = new File(Workspace.getWorkingDir(), "settings.json");
      		Util.copyFile(f1, f2);
      		UserSettings.loadWorkspaceSettings();
    		}
    		
    		f1 = new File(backupDir, "config.json");
    		f2 = new File(Workspace.findDir("config.json"), "config.json");
    		Util.copyFile(f1, f2);

    		f1 = new File(backupDir, "keymap.json");
    		f2 = new File(Workspace.findDir("keymap.json"), "keymap.json");
    		Util.copyFile(f1, f2);

    		f1 = new File(backupDir, "defaults.json");
    		f2 = new File(Workspace.findDir("defaults.json"), "defaults.json");
    		Util.copyFile(f1, f2);

    		f1 = new File(backupDir, "components.json");
    		f2 = new File(Workspace.findDir("components.json"), "components.json");
    		Util.copyFile(f1, f2);

    		f1 = new File(backupDir, "custom_columns.json");
    		f2 = new File(Workspace.findDir("custom_columns.json"), "custom_columns.json");
    		Util.copyFile(f1, f2);

    		// Each reload follows its file copies, so every component reads the restored files
    		// rather than the old ones.
    		AppSettings.load();
    		ComponentRegistry.load();
    		CustomColumn.read();
    		GaugeInfo.read();
    		GaugePanelInfo.read();
    		reloadConfigPanels();
    		PlatformConfig.reload();
    		Defaults.load();
  		}

  		if (watchlistsBox.isSelected()) {
    		f1 = new File(backupDir, "watchlists.json");
    		f2 = new File(Workspace.findDir("watchlists.json"), "watchlists.json");
    		Util.copyFile(f1, f2);
    		WatchListDirectory.read();
  		}

  		if (scansBox.isSelected()) {
    		f1 = new File(backupDir, "scans.json");
    		f2 = new File(Workspace.findDir("scans.json"), "scans.json");
    		Util.copyFile(f1, f2);
    		ScanInfo.read();
  		}

  		if (strategyAnalysesBox.isSelected()) {
    		var srcDir = new File(backupDir, "strategy_analysis");
    		if (srcDir.exists()) {
      		var dstDir = new File(Workspace.findDir("strategy_analysis"), "strategy_analysis");
      		// The directory is created, deleted and recreated, leaving an empty target before the
      		// backup folder is copied into it.
      		dstDir.mkdirs();
      		Util.deleteDir(dstDir);
      		dstDir.mkdirs();

    			Util.copyDir(srcDir, dstDir);
    		}
  		}
  		var analysisList = Util.listFiles(new File(backupDir, "analysis"), true);
  		dlg.onProgress(analysisList.size());

  		if (deleteAnalysesBox.isSelected()) {
  			if (workspace.isUseDatabase()) {
  				if (Workspace.hasDB()) CommandFactory.createCmd("DELETE_ALL_ANALYSES").execute();
  				Util.deleteDir(workspace.getAnalysisDir());
  			}
  			else Util.clearDir(workspace.getAnalysisDir());
  		}
  		
  		dlg.onMessage(translate("MSG_RESTORING_ANALYSES"), 10);
  		// Same pending-key scheme as the XML restore: the keys left over after the loop belong to
  		// analyses not present in the backup.
  		var pendingDeletions = AnalysisCache.getKeys();
  		for (var f: analysisList) {
  			try {
      		dlg.onMessage(translate("MSG_RESTORING_ANALYSES"), 1);
  	      // The parent folder name of each analysis file identifies its instrument, so a file at
  	      // analysis/ES.CME/Waves.txt is restored for the instrument resolved from "ES.CME".
  	      var symbol = f.getParentFile().getName();
        	var instr = MWInstrument.resolveFromDirName(symbol);
        	if (instr == null) {
          	Util.log.warning("restoreFromBackup() instrument not found: " + symbol);
        		continue;
        	}
        	var name = f.getName();
        	// Drops the extension, so "Waves.txt" becomes the analysis name "Waves". A file name
        	// without a dot makes lastIndexOf return -1 and substring throw; the catch below then
        	// skips that file.
        	name = name.substring(0, name.lastIndexOf('.'));
      		var analysis = new Analysis(name, instr);
      		var data = Util.readFile(f);
      		analysis.setData(data);
    			// The file's modification time becomes the analysis update time, because the
    			// archive layout carries no separate timestamp.
    			analysis.setLastUpdated(f.lastModified());
      		AnalysisDirectory.write(analysis, false);
      		// Update the cached copy if this analysis is currently loaded
      		if (AnalysisCache.find(analysis) != null) AnalysisCache.update(analysis);
  				var key = analysis.getInstrument().getSymbol() + "." + Util.toStr(analysis.getInstrument().getExchange()) + ":" + analysis.getName();
  				pendingDeletions.remove(key);
  			}
  			catch (Throwable t) { t.printStackTrace(); }
  		}
  		if (deleteAnalysesBox.isSelected()) {
    		for (var k: pendingDeletions) {
    			try { AnalysisCache.delete(k); }
    			catch (Throwable t) { t.printStackTrace(); }
    		}
  		}

  		if (windowsBox.isSelected()) {
    		f1 = new File(backupDir, "windows.json");
    		f2 = new File(Workspace.findDir("windows.json"), "windows.json");
    		Util.copyFile(f1, f2);
    		f1 = new File(backupDir, "desktops.json");
    		f2 = new File(Workspace.findDir("desktops.json"), "desktops.json");
    		Util.copyFile(f1, f2);

    		// Window definitions have been copied above; open windows other than the console and
    		// this dialog are closed here, and the restore button handler then reloads windows
    		// from the copied files.
    		UIUtil.runAndWait(() -> {
    			var list = BarSizeUtil.getWindows();
    			for (var w: list) {
    				if (w instanceof Console || w == this) continue;
    				if (w instanceof LinkedWindow) ((LinkedWindow) w).closeWindow();
    				else w.close();
    			}
    		});
  		}
  		else AnalysisCache.refresh();

  		Platform.runLater(() -> Console.getReplayController2().toFront());
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		throw new RuntimeException(e.getMessage(), e);
  	}
  	finally { ServiceHome.startAll(); }
  }

  private void restoreCsvWorkspace(ProgressListener dlg, File backupDir) {
  	var workspace = ServiceHome.getWorkspace();

  	ServiceHome.stopAll();
  	try {
  		var configDir = new File(backupDir, "config");
  		var f1 = new File(configDir, "trading_hours.json");
  		var f2 = new File(Workspace.findDir("trading_hours"), "trading_hours.json");
  		copyIfPresent(f1, f2);
  		TradingHours.load();

  		dlg.onMessage(translate("MSG_RESTORING_INSTR"), 0);

  		// Currencies and exchanges are registered before instruments, because instruments refer to
  		// them.
  		for (var currency: Currency.load(new File(configDir, "currencies.csv"))) {
  			Currency.register(currency);
  		}
  		for (var exchange: Exchange.load(new File(configDir, "exchanges.csv"))) {
  			Exchange.register(exchange);
  		}
  		var instruments = MWInstrument.load(new File(configDir, "instruments.csv"));
  		var customInstruments = new java.util.ArrayList<MWInstrument>();
  		for (var instrument: instruments) {
  			// Only instruments that register successfully and are custom have their definitions
  			// loaded, each one separately so a failure does not stop the rest.
  			var reg = MWInstrument.createOrReplace(instrument);
  			if (reg != null && reg.isCustom()) customInstruments.add(reg);
  		}
  		for (var instrument: customInstruments) {
  			try {
					instrument.loadDefinition();
				}
				catch (Exception e) { e.printStackTrace(); }
  		}

  		f1 = new File(configDir, "account.json");
  		f2 = new File(Workspace.findDir("account"), "account.json");
  		copyIfPresent(f1, f2);
  		Account.read();

  		f1 = new File(configDir, "alert_history.json");
  		f2 = new File(Workspace.findDir("alert_history.json"), "alert_history.json");
  		copyIfPresent(f1, f2);

  		f1 = new File(configDir, "alerts.json");
  		f2 = new File(Workspace.findDir("alerts.json"), "alerts.json");
  		copyIfPresent(f1, f2);

  		AlertDirectory.read();

  		f1 = new File(configDir, "commissions.json");
  		f2 = new File(Workspace.findDir("commissions.json"), "commissions.json");
  		copyIfPresent(f1, f2);

  		Commission.load();

  		f1 = new File(configDir, "order_presets.json");
  		f2 = new File(Workspace.findDir("order_presets.json"), "order_presets.json");
  		copyIfPresent(f1, f2);

  		OrderPresetDirectory.read();

  		f1 = new File(configDir, "orders.json");
  		f2 = new File(Workspace.findDir("orders.json"), "orders.json");
  		copyIfPresent(f1, f2);

  		OrderDirectory.read();

  		f1 = new File(configDir, "templates.json");
  		f2 = new File(Workspace.findDir("templates.json"), "templates.json");
  		copyIfPresent(f1, f2);

  		ChartTemplate.read();

  		f1 = new File(configDir, "ofa.json");
  		f2 = new File(Workspace.findDir("ofa.json"), "ofa.json");
  		copyIfPresent(f1, f2);

  		OFASettings.load();

  		f1 = new File(configDir, "hurst.json");
  		f2 = new File(Workspace.findDir("hurst.json"), "hurst.json");
  		copyIfPresent(f1, f2);

  		HurstSettings.load();

  		if (preferencesBox.isSelected()) {
  			dlg.onMessage(translate("MSG_RESTORING_CFG"), 0);

  			// In this layout settings.json sits at the archive root, not in the config folder.
  			f1 = new File(backupDir, "settings.json");
  			if (f1.exists()) {
  				f2 = new File(Workspace.getWorkingDir(), "settings.json");
  				copyIfPresent(f1, f2);
  				UserSettings.loadWorkspaceSettings();
  			}

  			f1 = new File(configDir, "config.json");
  			f2 = new File(Workspace.findDir("config.json"), "config.json");
  			copyIfPresent(f1, f2);

  			f1 = new File(configDir, "keymap.json");
  			f2 = new File(Workspace.findDir("keymap.json"), "keymap.json");
  			copyIfPresent(f1, f2);

  			f1 = new File(configDir, "defaults.json");
  			f2 = new File(Workspace.findDir("defaults.json"), "defaults.json");
  			copyIfPresent(f1, f2);

  			f1 = new File(configDir, "components.json");
  			f2 = new File(Workspace.findDir("components.json"), "components.json");
  			copyIfPresent(f1, f2);

  			f1 = new File(configDir, "custom_columns.json");
  			f2 = new File(Workspace.findDir("custom_columns.json"), "custom_columns.json");
  			copyIfPresent(f1, f2);

  			AppSettings.load();
  			ComponentRegistry.load();
  			CustomColumn.read();
  			GaugeInfo.read();
  			GaugePanelInfo.read();
  			reloadConfigPanels();
  			PlatformConfig.reload();
  			Defaults.load();
  		}

  		if (watchlistsBox.isSelected()) {
  			f1 = new File(configDir, "watchlists.json");
  			f2 = new File(Workspace.findDir("watchlists.json"), "watchlists.json");
  			copyIfPresent(f1, f2);
  			WatchListDirectory.read();
  		}

  		if (scansBox.isSelected()) {
  			f1 = new File(configDir, "scans.json");
  			f2 = new File(Workspace.findDir("scans.json"), "scans.json");
  			copyIfPresent(f1, f2);
  			ScanInfo.read();
  		}

  		if (strategyAnalysesBox.isSelected()) {
  			var srcDir = new File(configDir, "strategy_analysis");
  			if (srcDir.exists()) {
  				var dstDir = new File(Workspace.findDir("strategy_analysis"), "strategy_analysis");
  				dstDir.mkdirs();
  				Util.deleteDir(dstDir);
  				dstDir.mkdirs();
  				Util.copyDir(srcDir, dstDir);
  			}
  		}
  		var analysisList = Util.listFiles(new File(backupDir, "analysis"), true);
  		dlg.onProgress(analysisList.size());

  		if (deleteAnalysesBox.isSelected()) {
  			if (workspace.isUseDatabase()) {
  				if (Workspace.hasDB()) CommandFactory.createCmd("DELETE_ALL_ANALYSES").execute();
  				Util.deleteDir(workspace.getAnalysisDir());
  			}
  			else Util.clearDir(workspace.getAnalysisDir());
  		}

  		dlg.onMessage(translate("MSG_RESTORING_ANALYSES"), 10);
  		var pendingDeletions = AnalysisCache.getKeys();
  		for (var f: analysisList) {
  			try {
  				dlg.onMessage(translate("MSG_RESTORING_ANALYSES"), 1);
  				var symbol = f.getParentFile().getName();
  				var instr = MWInstrument.resolveFromDirName(symbol);
  				if (instr == null) {
  					Util.log.warning("restoreFromBackup() instrument not found: " + symbol);
  					continue;
  				}
  				var name = f.getName();
  				name = name.substring(0, name.lastIndexOf('.'));
  				var analysis = new Analysis(name, instr);
  				var data = Util.readFile(f);
  				analysis.setData(data);
  				analysis.setLastUpdated(f.lastModified());
  				AnalysisDirectory.write(analysis, false);
  				if (AnalysisCache.find(analysis) != null) AnalysisCache.update(analysis);
  				var key = analysis.getInstrument().getSymbol() + "." + Util.toStr(analysis.getInstrument().getExchange()) + ":" + analysis.getName();
  				pendingDeletions.remove(key);
  			}
  			catch (Throwable t) { t.printStackTrace(); }
  		}
  		if (deleteAnalysesBox.isSelected()) {
  			for (var k: pendingDeletions) {
  				try { AnalysisCache.delete(k); }
  				catch (Throwable t) { t.printStackTrace(); }
  			}
  		}

  		if (windowsBox.isSelected()) {
  			f1 = new File(configDir, "windows.json");
  			f2 = new File(Workspace.findDir("windows.json"), "windows.json");
  			copyIfPresent(f1, f2);
  			f1 = new File(configDir, "desktops.json");
  			f2 = new File(Workspace.findDir("desktops.json"), "desktops.json");
  			copyIfPresent(f1, f2);

  			UIUtil.runAndWait(() -> {
  				var list = BarSizeUtil.getWindows();
  				for (var w: list) {
  					if (w instanceof Console || w == this) continue;
  					if (w instanceof LinkedWindow) ((LinkedWindow) w).closeWindow();
  					else w.close();
  				}
  			});
  		}
  		else AnalysisCache.refresh();

  		Platform.runLater(() -> Console.getReplayController2().toFront());
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		throw new RuntimeException(e.getMessage(), e);
  	}
  	finally { ServiceHome.startAll(); }
  }

  // Copies the file only when it exists and is not empty
  private void copyIfPresent(File src, File dst) throws IOException {
  	// A missing or zero-length source is skipped, so the existing workspace file is kept instead
  	// of being overwritten with nothing.
  	if (!src.exists() || src.length() == 0) return;
  	Util.copyFile(src, dst);
  }

  /**
   * Tells the toolbar, dock, chart, bar selector, themes and indicator panels that settings
   * changed, on the UI thread, and waits until they have been notified.
   */
  private void reloadConfigPanels() {
  	UIUtil.runAndWait(() -> {
  		AppSettings.notifyChanged(ConfigOption.TOOLBAR);
  		AppSettings.notifyChanged(ConfigOption.DOCK);
  		AppSettings.notifyChanged(ConfigOption.CHART);
  		AppSettings.notifyChanged(ConfigOption.BAR_SELECTOR);
  		AppSettings.notifyChanged(ConfigOption.THEMES);
  		AppSettings.notifyChanged(ConfigOption.INDICATORS);
  	});
  }
}
