package state;

import app.util.JsonText;

import java.util.Arrays;

/**
 * Something that saves its state as one JSON object of named values: serialize gives the object,
 * built with toJson from the pairs writeString and writeBoolean make. A null string is left out.
 */
public interface PropertyWriter {
  String serialize();

  default String writeString(String name, String value) {
    return value == null ? "" : JsonText.stringOf(name) + ":" + JsonText.stringOf(value);
  }

  default String writeBoolean(String name, boolean value) {
    return JsonText.stringOf(name) + ":" + value;
  }

  /** The JSON object of the pairs; empty pairs are skipped */
  default String toJson(String... pairs) {
    return JsonText.joinPairs(Arrays.asList(pairs));
  }
}
