package config;

import java.util.ArrayList;
import java.util.List;

import app.config.ChartDefinition;
import app.config.DataModel;
import app.config.KeyActionHandler;
import app.config.WaveData;
import app.model.Transaction;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Undo.UndoState;

/**
 * The saved model of one graph of an analysis: its drawings, studies, guides and waves, and the
 * analysis (bundle) it belongs to. Wave and guide changes go through it as undoable steps.
 */
public class GraphModel extends DataModel implements app.config.ActionRecorder, Transaction
{
  private ChartDefinition bundle;
  private ChartSettings settings;

  public GraphModel() {}

  public ChartDefinition getBundle() { return bundle; }
  public void setBundle(ChartDefinition bundle) { this.bundle = bundle; }

  @Override
  public ChartSettings getSettings() { return settings; }
  public void setSettings(ChartSettings settings) { this.settings = settings; }

  @Override
  public void addGuide(KeyActionHandler guide) { store(guide); }

  @Override
  public void removeGuide(KeyActionHandler guide) { if (guide != null) remove(guide); }

  @Override
  public void addWave(WaveData wave) { if (wave != null) store(wave); }

  @Override
  public void addWaveData(WaveData wave) { addWave(wave); }

  @Override
  public void removeWave(DataBean wave) { remove(wave); }

  /** The waves kept in the model. */
  public List<WaveData> getWaves()
  {
    List<WaveData> l = new ArrayList<>();
    for (DataBean b : getItems()) if (b instanceof WaveData) l.add((WaveData)b);
    return l;
  }
}
