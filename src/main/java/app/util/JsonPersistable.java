package app.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An object saved as a JSON object of its name/value pairs (see JsonText) and restored from one.
 */
public interface JsonPersistable {

  /** The pairs to save; classes extend the list of their super class */
  default List getNVPs() { return new ArrayList(); }

  /** Restores what getNVPs saved */
  default void fromJSON(JSONObject json) {}

  default String toJson() { return JsonText.joinPairs(getNVPs()); }
  default String toJSON() { return toJson(); }
  default String toJSONString() { return toJson(); }

  default void fromJSONString(String json) { fromJSON(new JSONObject(json)); }
}
