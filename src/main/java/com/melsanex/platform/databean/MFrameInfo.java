/*
 * Keeps a static list of desktop window records and stores it as a JSON array in mframes.json.
 * load empties the list and rebuilds it from the file, register adds records, and save writes
 * every record, so windows registered after the last save are lost unless save runs again. Each
 * record's instrument is saved as its symbol and looked up again in the instrument registry on
 * load.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.FrameType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A window of the desktop that is restored at start: its kind, name, instrument, whether it was
 * open, and its saved configuration and layout. The windows are kept in mframes.json in the
 * workspace config dir.
 */
public class MFrameInfo
{
  public MFrameInfo(FrameType type) { this.type = type; }

  public FrameType getType() { return type; }
  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public MWInstrument getInstrument() { return instrument; }
  public void setInstrument(MWInstrument i) { instrument = i; }
  public boolean isOpen() { return open; }
  /**
   * A null flag counts as closed.
   */
  public void setOpen(Boolean b) { open = b != null && b; }
  public String getConfig() { return config; }
  public void setConfig(String s) { config = s; }
  public String getLayout() { return layout; }
  public void setLayout(String s) { layout = s; }

  public static List<MFrameInfo> getMFrames() { return new ArrayList<>(frames); }
  public static void register(MFrameInfo f) { frames.add(f); }
  public static void removeAll() { frames.clear(); }

  private static File file() { return new File(Workspace.findDir("mframes.json"), "mframes.json"); }

  public static void load()
  {
    // Clearing first means a missing file leaves no windows, and a read error partway through
    // keeps only the records added before it.
    frames.clear();
    File f = file();
    if (!f.exists()) return;
    try {
      for (JSONObject j : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) {
        MFrameInfo m = new MFrameInfo(FrameType.valueOf(j.str("type")));
        m.name = j.str("name");
        // Only the symbol is stored, so the lookup ignores the exchange; a symbol with no
        // registered instrument gives null.
        m.instrument = j.str("symbol") == null ? null : MWInstrument.get(j.str("symbol"));
        m.open = j.is("open");
        m.config = j.str("config");
        m.layout = j.str("layout");
        frames.add(m);
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void save()
  {
    JSONArray arr = new JSONArray();
    for (MFrameInfo m : frames) {
      JSONObject j = new JSONObject();
      j.put("type", m.type.name()); j.put("name", m.name); j.put("symbol", m.instrument == null ? null : m.instrument.getSymbol());
      j.put("open", m.open); j.put("config", m.config); j.put("layout", m.layout);
      arr.put(j);
    }
    try { Files.write(file().toPath(), arr.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * A copy-on-write list lets save iterate while other code registers windows.
   */
  private static final List<MFrameInfo> frames = new CopyOnWriteArrayList<>();

  private final FrameType type;
  private String name, config, layout;
  private MWInstrument instrument;
  private boolean open;
}
