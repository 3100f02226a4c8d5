package app.export;

import java.io.File;

/**
 * An entry of the bulk import's file list: a text data file, a zipped MetaStock database or a
 * MetaStock directory. Entries are equal when their files are.
 */
class ImportEntry {
  File file;
  boolean zip, directory, dataFile;

  ImportEntry(File file) {
    this.file = file;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ImportEntry && ((ImportEntry)o).file.equals(file);
  }

  @Override
  public int hashCode() { return file.hashCode(); }

  @Override
  public String toString() { return file.getPath(); }
}
