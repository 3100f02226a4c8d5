package app.metastock;

import java.util.List;

/** Receives the bars of each security read from a MetaStock database. */
public interface DataParseCallback {
  void onDataParsed(ParsedInstrument instrument, List bars);
}
