package app.model;

import app.config.WaveData;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Undo.UndoState;

/** A group of wave changes made to a graph's model as one step. */
public interface Transaction
{
  void begin();
  void end();
  void add(UndoState state);
  void addWave(WaveData wave);
  void addWaveData(WaveData wave);
  void removeWave(DataBean wave);
  Object getSettings();
}
