package studysettings;

import app.chart2.StudyGraph;
import app.selsarix.StudyWrapper;
import app.settings.ui.StrategyPanelSettingsPanel;
import app.settings.ui.TradeOptionsPanel;
import app.window.BaseDialog;
import app.window.BasePanel;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import edits.ComponentEdit;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * The settings of a study on a chart, one tab per panel (the tabs the study declares, then a
 * strategy's trade options and the position and P&L items it shows). OK applies the panels and
 * computes the study again when its settings changed; Defaults resets them. A study that was just
 * added is taken off its graph again when the window is cancelled.
 */
public class StudySettingsWindow extends BaseDialog
{
  final StudyWrapper study;
  final boolean isNew;
  final List<BasePanel> panels = new ArrayList<>();

  public StudySettingsWindow(StudyWrapper study, boolean isNew)
  {
    super(true);
    this.study = study;
    this.isNew = isNew;
    setTitle(getString("TITLE_STUDY_SETTINGS", study.getStudyInfo().getName()));
    if (study.getSettingsDescriptor() != null)
      for (SettingTab tab : study.getSettingsDescriptor().getTabs()) panels.add(new SettingTabPanel(tab, study.getSettings()));
    if (study.getStudyInfo().isStrategy())
    {
      panels.add(new TradeOptionsPanel(study));
      panels.add(new StrategyPanelSettingsPanel(study));
    }
    TabPane tabs = new TabPane();
    tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    for (BasePanel p : panels) tabs.getTabs().add(new Tab(p.getTitle(), p));
    setContent(tabs);
    setButtons(new ButtonBase[] { createOkButton(e -> apply()), createButton("BTN_DEFAULTS", e -> { for (BasePanel p : panels) p.resetToDefaults(); }),
        createCancelButton() });
    setOnHidden(e -> {
      if (!isNew || !isCancelled()) return;
      if (study instanceof studies.StrategyStudy) { study.getGraph().getChart().removeStrategy(study); return; }
      // A study added in a graph of its own takes its graph off the chart with it
      if (study.getGraph() instanceof StudyGraph && ((StudyGraph)study.getGraph()).getStudyWrapper() == study) GlobalActions.removeGraph((StudyGraph)study.getGraph());
      else study.getGraph().removeStudy(study);
    });
  }

  void apply()
  {
    // A study no longer on a graph (its window left open) records no edit
    ComponentEdit edit = study.getGraph() == null ? null : new ComponentEdit(study.getConfig(), study.getGraph().getUndoSupport());
    boolean changed = false, edited = isNew;
    for (BasePanel p : panels)
    {
      if (!p.isDirty()) continue;
      p.applyChanges();
      edited = true;
      changed |= p instanceof SettingTabPanel;
    }
    if (changed)
    {
      study.onSettingsChanged();
      // The graph's scale fits the values worked out with the new settings
      if (study.getGraph() != null) study.getGraph().rescale();
    }
    // A study added or changed is a change of the chart's analysis
    if (edited && edit != null && study.getGraph().getUndoSupport() != null) study.getGraph().getUndoSupport().addEdit(edit);
    closeDialog(false);
  }
}
