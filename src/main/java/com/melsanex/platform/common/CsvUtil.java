package com.melsanex.platform.common;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Comma-separated lines: fields holding a comma, a quote or a line break are quoted, and a quote
 * inside a quoted field is doubled.
 */
public class CsvUtil
{
  /** The fields of one line, unquoted. */
  public static List<String> parseLine(String line)
  {
    List<String> fields = new ArrayList<>();
    if (line == null) return fields;
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
        else if (c == '"') quoted = false;
        else cur.append(c);
      }
      else if (c == '"') quoted = true;
      else if (c == ',') { fields.add(cur.toString()); cur.setLength(0); }
      else cur.append(c);
    }
    fields.add(cur.toString());
    return fields;
  }

  /** Writes the values as one line; null is written as an empty field. */
  public static void writeLine(Writer w, Object... values)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) sb.append(',');
      String s = values[i] == null ? "" : String.valueOf(values[i]);
      if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
        s = '"' + s.replace("\"", "\"\"") + '"';
      sb.append(s);
    }
    PrintWriter pw = w instanceof PrintWriter ? (PrintWriter) w : new PrintWriter(w);
    pw.println(sb);
    pw.flush();
  }
}
