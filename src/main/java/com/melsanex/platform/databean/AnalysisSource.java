/*
 * Describes an extra analysis folder by its name, directory and read-only flag, and converts it to
 * and from one '|'-separated string through parse and format. clone makes a shallow copy, which is
 * enough because the fields are a String, an immutable File and a boolean.
 */
package com.melsanex.platform.databean;

import java.io.File;
import java.util.Objects;

/** A folder analyses are saved to or read from, besides the workspace; it may be read-only. */
public class AnalysisSource implements Cloneable
{
  public AnalysisSource() {}

  /** A source from its saved form: name, folder and read-only flag separated by '|'. */
  static AnalysisSource parse(String s)
  {
    // The -1 limit keeps trailing empty fields, so "Charts||true" splits into three parts and its
    // empty folder becomes null. A missing or non-"true" third field reads as false, and format
    // writes "Charts||false" back for a null folder.
    String[] p = s.split("\\|", -1);
    AnalysisSource a = new AnalysisSource();
    a.name = p[0];
    a.directory = p.length > 1 && !p[1].isEmpty() ? new File(p[1]) : null;
    a.readOnly = p.length > 2 && Boolean.parseBoolean(p[2]);
    return a;
  }

  String format() { return name + "|" + (directory == null ? "" : directory.getPath()) + "|" + readOnly; }

  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public File getDirectory() { return directory; }
  public void setDirectory(File f) { directory = f; }
  public boolean isReadOnly() { return readOnly; }
  public void setReadOnly(boolean b) { readOnly = b; }

  @Override
  public AnalysisSource clone()
  {
    try { return (AnalysisSource) super.clone(); }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AnalysisSource)) return false;
    AnalysisSource a = (AnalysisSource) o;
    return Objects.equals(name, a.name) && Objects.equals(directory, a.directory) && readOnly == a.readOnly;
  }

  @Override
  public int hashCode() { return Objects.hash(name, directory); }

  @Override
  public String toString() { return name; }

  private String name;
  private File directory;
  private boolean readOnly;
}
