package app.order;

import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The order presets given to instruments (quantity, order type, TIF, route and exit offsets), kept
 * in order_presets.json in the workspace's config directory with the general (default) one, which
 * the instruments without their own use.
 */
public class OrderPresetDirectory {

  static final String FILE_NAME="order_presets.json";

  /** Gives the saved presets to their instruments. */
  public static void load() {
    read();
  }

  public static void read() {
    File dir=configDir();
    if (dir!=null) read(new File(dir, FILE_NAME));
  }

  static void read(File f) {
    if (f==null || !f.exists()) return;
    try {
      JSONArray arr=new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      for(int i=0; i<arr.length(); i++) {
        JSONObject o=arr.getJSONObject(i);
        // The general preset is the entry without an instrument.
        if (!o.has("instrument")) fromJSON(o, OrderPreset.getDefault());
        MWInstrument instr=MWInstrument.getByKey(o.str("instrument"));
        if (instr!=null) instr.setOrderPreset(fromJSON(o));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void save() {
    File dir=configDir();
    if (dir!=null) save(dir);
  }

  /** Writes the general preset and those of the instruments that have their own into a config directory. */
  public static void save(File cfgDir) {
    JSONArray arr=new JSONArray();
    arr.put(toJSON(OrderPreset.getDefault()));
    for(MWInstrument instr:MWInstrument.getAll()) {
      OrderPreset p=instr.getOrderPreset();
      if (p==null || p==OrderPreset.getDefault()) continue;
      JSONObject o=toJSON(p);
      o.put("instrument", instr.getKey());
      arr.put(o);
    }
    try {
      Files.write(new File(cfgDir, FILE_NAME).toPath(), arr.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Takes every instrument back to the default preset. */
  public static void clear() {
    for(MWInstrument instr:MWInstrument.getAll()) instr.setOrderPreset(null);
  }

  static JSONObject toJSON(OrderPreset p) {
    JSONObject o=new JSONObject();
    o.put("quantity", p.getQuantity());
    if (p.getOrderType()!=null) o.put("orderType", p.getOrderType().name());
    if (p.getTif()!=null) o.put("tif", p.getTif().name());
    if (p.getTradeRoute()!=null) o.put("tradeRoute", p.getTradeRoute());
    o.put("limitOffset", p.getLimitOffset());
    o.put("stopOffset", p.getStopOffset());
    o.put("trailOffset", p.getTrailOffset());
    return o;
  }

  static OrderPreset fromJSON(JSONObject o) {
    return fromJSON(o, new OrderPreset());
  }

  static OrderPreset fromJSON(JSONObject o, OrderPreset p) {
    OrderPreset d=OrderPreset.getDefault();
    p.setQuantity(o.getInt("quantity", d.getQuantity()));
    p.setOrderType(o.has("orderType") ? OrderType.valueOf(o.getString("orderType")) : d.getOrderType());
    p.setTif(o.has("tif") ? TIF.valueOf(o.getString("tif")) : d.getTif());
    p.setTradeRoute(o.str("tradeRoute"));
    p.setLimitOffset(o.getInt("limitOffset", d.getLimitOffset()));
    p.setStopOffset(o.getInt("stopOffset", d.getStopOffset()));
    p.setTrailOffset(o.getInt("trailOffset", d.getTrailOffset()));
    return p;
  }

  private static File configDir() {
    Workspace ws=ServiceHome.getWorkspace();
    return ws==null ? null : ws.getConfigDir();
  }
}
