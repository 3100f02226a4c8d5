package com.melsanex.platform.service;

/**
 * The source an instrument's bars were imported from: the layout of a text file (ImportFormat) or
 * the instrument read from a MetaStock directory. The import dialog keeps one with ServiceHome for
 * each instrument whose file is to be monitored.
 */
public class DataFileEntry
{
  public DataFileEntry(Object source)
  {
    this.source=source;
  }

  private final Object source;
}
