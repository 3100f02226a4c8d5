package com.melsanex.platform.common;

import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The workspace's database files: resolve gives the file of a database name and remembers it;
 * close forgets them when the program stops.
 */
public class DbFiles
{
  private static final List<File> open = new ArrayList<>();

  public static synchronized File resolve(String dbName)
  {
    File f = new File(Workspace.getWorkspaceDir(), dbName + ".db");
    if (!open.contains(f)) open.add(f);
    return f;
  }

  public static synchronized void close() { open.clear(); }
}
