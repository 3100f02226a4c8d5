package com.melsanex.platform.ui.console.dock;

import app.gauge.GaugeEditorDialog;
import app.gauge.GaugePanelListDialog;
import app.gauge.GaugeWidget;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.DirectoryListener;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.GaugePanelInfo;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A gauge panel on a tab: the gauges of a saved gauge panel (its config is the JSON array of its
 * gauge widgets), side by side. The open button picks the panel shown; the add button adds a new
 * gauge to it.
 */
public class GaugePanel extends DockablePanel implements DirectoryListener
{
  private final FlowPane gauges = new FlowPane(5, 5);
  private GaugePanelInfo info;

  public GaugePanel(GaugePanelInfo info)
  {
    super("LBL_GAUGES", new ScrollPane());
    setFactoryName("gaugePanelFactory");
    setIcon(Icon.GAUGE);
    ((ScrollPane)getContent()).setContent(gauges);
    ((ScrollPane)getContent()).setFitToWidth(true);
    addAction("OPEN_GAUGE_PANEL", Icon.GAUGE, e ->
    {
      GaugePanelListDialog d = new GaugePanelListDialog();
      d.showAndWait();
      if (d.getSelectedPanel() != null) setPanel(d.getSelectedPanel());
    });
    addAction("ADD_GAUGE", Icon.PLUS, e ->
    {
      if (this.info == null) return;
      GaugeInfo g = new GaugeInfo();
      new GaugeEditorDialog(g).showAndWait();
      if (GaugeInfo.findById(g.getId()) != null) addGauge(g);
    });
    setPanel(info);
    GaugeInfo.addListener(this);
  }

  /** Adds the gauge to the panel shown, which keeps it in its config. */
  public void addGauge(GaugeInfo g)
  {
    gauges.getChildren().add(new GaugeWidget(g));
    saveConfig();
  }

  /** A gauge deleted (its REMOVE_GAUGE) leaves the panel and its config. */
  @Override
  public void deleted(Object bean)
  {
    for (Node n : new ArrayList<>(gauges.getChildren()))
      if (((GaugeWidget)n).getGaugeId().equals(((GaugeInfo)bean).getId())) { ((GaugeWidget)n).destroy(); gauges.getChildren().remove(n); }
    if (info != null) saveConfig();
  }

  private void saveConfig()
  {
    List<String> l = new ArrayList<>();
    for (Node n : gauges.getChildren()) l.add(((GaugeWidget)n).toJson());
    info.setConfig("[" + String.join(",", l) + "]");
    info.updateOrCreate();
  }

  public GaugePanelInfo getPanel() { return info; }

  public void setPanel(GaugePanelInfo info)
  {
    this.info = info;
    clear();
    setTitle(info == null ? getString("LBL_GAUGES") : info.getName());
    if (info == null || info.getConfig() == null || !info.getConfig().trim().startsWith("[")) return;
    // Each gauge as its record in gauges.json holds it now (edited since, or deleted)
    for (JSONObject o : new JSONArray(info.getConfig()).asObjList())
    {
      GaugeInfo g = GaugeInfo.findById(o.obj("gauge").str("id"));
      if (g != null) gauges.getChildren().add(new GaugeWidget(g));
    }
  }

  private void clear()
  {
    for (Node n : gauges.getChildren()) if (n instanceof GaugeWidget) ((GaugeWidget)n).destroy();
    gauges.getChildren().clear();
  }

  @Override
  public void destroy() { GaugeInfo.removeListener(this); clear(); }

  static GaugePanelInfo find(String id)
  {
    for (GaugePanelInfo p : GaugePanelInfo.getAll()) if (p.getId().equals(id)) return p;
    return null;
  }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        if (!FeatureFlags.isGaugePanelEnabled()) return null;
        return new GaugePanel(find(obj.str("panel")));
      }

      @Override
      public String writeXml(Dockable panel)
      {
        GaugePanelInfo p = ((GaugePanel)panel).getPanel();
        return join(new String[] { writeString("panel", p == null ? null : p.getId()) });
      }
    };
  }
}
