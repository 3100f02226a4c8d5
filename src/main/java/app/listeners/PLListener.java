package app.listeners;

import com.melsanex.platform.databean.MWInstrument;

/**
 * Hears of the profit or loss of one instrument's position in one account, as PositionDirectory
 * works it out (PositionDirectory.addPLListener).
 */
public interface PLListener {

  void plChanged(MWInstrument instrument, String accountId, double pl);
}
