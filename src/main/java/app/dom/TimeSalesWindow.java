/*
 * Shows a time and sales panel in a linked window and keeps the window's title and saved layout in
 * step with its instrument. The panel's instrument and toolbar visibility are bound both ways to
 * the window's, so a change on either side reaches the other, and every instrument change retitles
 * the window. The layout stores the instrument and the panel's settings as JSON; on loading, the
 * panel settings are applied before the instrument.
 */
package app.dom;

import app.window.LinkedWindow;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.databean.MWInstrument;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A window of time and sales: a TimeSalesPanel on the window's instrument, saved in the layout with
 * its settings.
 */
public class TimeSalesWindow extends LinkedWindow {

  private TimeSalesPanel panel;

  public TimeSalesWindow() {
    applyIcon(Icon.TRADES);
    panel=new TimeSalesPanel((MWInstrument)null);
    panel.instrumentProperty().bindBidirectional(instrumentProperty);
    panel.showToolBarProperty().bindBidirectional(toolBarVisibleProperty());
    // Retitles the window on each instrument change, whether it came from the window or the panel.
    instrumentProperty().addListener((ChangeListener)(v, oldValue, newValue) -> onSettingsChanged());
    setSize(400, 600);
    onLayoutLoaded();
  }

  public TimeSalesWindow(MWInstrument instrument) {
    this();
    setInstrument(instrument);
    // Called again because setInstrument fires no change when the instrument stays null, and the
    // title would then never be set.
    onSettingsChanged();
  }

  @Override
  protected String getType() {
    return "time_sales";
  }

  @Override
  public void destroy() {
    panel.destroy();
    super.destroy();
  }

  @Override
  public List getNVPs() {
    List nvps=super.getNVPs();
    nvps.add(nvp("instr", panel.getInstrument()));
    nvps.add(nvpJson("settings", panel.toJson()));
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject json) {
    panel.fromJSON(json.obj("settings"));
    // The saved instrument goes through MWInstrument.resolveExpiredContract before it is set.
    instrumentProperty.set(MWInstrument.resolveExpiredContract(readMWInstrument(json, "instr")));
    onSettingsChanged();
    super.fromJSON(json);
  }

  @Override
  protected void applyLayout(Element root) {
    Element settings=XmlUtil.findChild("settings", root);
    if (settings!=null) panel.loadXml(settings);
    super.applyLayout(root);
  }

  @Override
  protected void onLayoutLoaded() {
    // Assumes the content pane is a VBox; setAll replaces any earlier children, so a second call
    // does not add the panel twice.
    VBox content=(VBox)getContentPane();
    VBox.setVgrow(panel, Priority.ALWAYS);
    content.getChildren().setAll(panel);
  }

  @Override
  public void onSettingsChanged() {
    MWInstrument instr=getInstrument();
    // With no instrument, the symbol argument is the empty string.
    setTitle(translate("TITLE_TIME_SALES", instr==null ? "" : instr.getSymbol()));
  }
}
