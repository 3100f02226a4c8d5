package com.melsanex.platform.premium_study.hurst;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Workspace;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workspace's saved Hurst cycle study settings (hurst.json in the config dir), read when the
 * workspace loads or is restored and written back when it is saved; the text is kept as it was
 * read. Its nominal model, {"cycles": [four cycle lengths in bars]}, is handed on to the Hurst
 * studies as the lengths new studies start from.
 */
public class HurstSettings
{
  private static String data;

  public static synchronized void load()
  {
    File f = file();
    data = f.exists() ? CollectionUtil.readFile(f) : null;
    if (CollectionUtil.isBlank(data)) return;
    try
    {
      JSONObject jo = new JSONObject(data);
      if (!jo.has("cycles")) return;
      JSONArray a = jo.getJSONArray("cycles");
      int[] cycles = new int[a.length()];
      for(int i = 0; i < cycles.length; i++) cycles[i] = a.getInt(i);
      HurstStudyK.setNominalCycles(cycles);
    }
    catch (Exception ex) { CollectionUtil.logger.warning("HurstSettings: " + ex.getMessage()); }
  }

  public static synchronized void save()
  {
    if (CollectionUtil.isBlank(data)) return;
    CollectionUtil.writeText(file(), data);
  }

  private static File file() { return new File(Workspace.findDir("hurst.json"), "hurst.json"); }
}
