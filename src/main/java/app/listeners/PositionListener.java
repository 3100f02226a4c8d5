package app.listeners;

import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionSummary;

/**
 * Hears of the positions that PositionDirectory holds. The listeners name each event in their own
 * words: the directory calls positionAdded, positionUpdated, positionClosed, positionRemoved,
 * positionsRefreshed and the summary events, and each of those passes on, name by name, to the one
 * a listener overrides.
 */
public interface PositionListener {

  default void positionAdded(Position position) { onPositionAdded(position); }
  default void onPositionAdded(Position position) { onPositionOpened(position); }
  default void onPositionOpened(Position position) { addPosition(position); }
  default void addPosition(Position position) {}

  default void positionUpdated(Position position) { onPositionUpdated(position); }
  default void onPositionUpdated(Position position) { onPositionChanged(position); }
  default void onPositionChanged(Position position) { updatePosition(position); }
  default void updatePosition(Position position) {}

  default void positionClosed(Position position) { onPositionClosed(position); }
  default void onPositionClosed(Position position) { moveToClosed(position); }
  default void moveToClosed(Position position) {}

  default void positionRemoved(Position position) { onPositionRemoved(position); }
  default void onPositionRemoved(Position position) { removePosition(position); }
  default void removePosition(Position position) {}

  default void positionsRefreshed() { onPositionsRefreshed(); }
  default void onPositionsRefreshed() {}

  default void addSummary(PositionSummary summary) {}
  default void removeSummary(PositionSummary summary) {}
}
