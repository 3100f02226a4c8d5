package app.export;

import com.melsanex.platform.databean.MWInstrument;

/**
 * The bars of one instrument and bar size collected during a bulk import, to be stored together
 * once every file is read; isNew tells that the instrument was created by the import.
 */
class BarGroup {
  final MWInstrument instrument;
  final int barSize;
  final boolean isNew;

  BarGroup(MWInstrument instrument, int barSize, boolean isNew) {
    this.instrument = instrument;
    this.barSize = barSize;
    this.isNew = isNew;
  }
}
