package com.melsanex.platform.premium_study.hurst;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Workspace;

import java.io.File;

/**
 * The workspace's saved Hurst cycle study settings (hurst.json in the config dir), read when the
 * workspace loads and written back when it is saved; the text is kept as it was read.
 */
public class HurstStudies
{
  private static String data;

  public static synchronized void load()
  {
    File f = file();
    data = f.exists() ? CollectionUtil.readFile(f) : null;
  }

  public static synchronized void save()
  {
    if (CollectionUtil.isBlank(data)) return;
    CollectionUtil.writeText(file(), data);
  }

  private static File file() { return new File(Workspace.findDir("hurst.json"), "hurst.json"); }
}
