/*
 * Stand-in for the JSON library the program was built with (an org.json variant with extra
 * readers such as asObjList). Written here from the program's calls.
 */
package org.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {
  final List<Object> list = new ArrayList<>();

  public JSONArray() {}

  public JSONArray(String text) {
    Object v = JSONObject.parse(text);
    if (!(v instanceof JSONArray)) throw new JSONException("A JSON array text must begin with '['");
    list.addAll(((JSONArray)v).list);
  }

  public JSONArray(Collection values) {
    if (values != null) for (Object v : values) list.add(JSONObject.wrap(v));
  }

  public int length() { return list.size(); }

  public Object get(int i) {
    if (i < 0 || i >= list.size()) throw new JSONException("JSONArray[" + i + "] not found.");
    return list.get(i);
  }

  public boolean isNull(int i) { return i < 0 || i >= list.size() || list.get(i) == JSONObject.NULL; }

  public JSONObject getJSONObject(int i) {
    Object v = get(i);
    if (v instanceof JSONObject) return (JSONObject)v;
    throw new JSONException("JSONArray[" + i + "] is not a JSONObject.");
  }

  public JSONObject obj(int i) {
    Object v = i >= 0 && i < list.size() ? list.get(i) : null;
    return v instanceof JSONObject ? (JSONObject)v : null;
  }

  public String getString(int i) { return JSONObject.text(get(i)); }

  public int getInt(int i) { return JSONObject.number(get(i), "JSONArray[" + i + "]").intValue(); }

  public JSONArray put(Object value) { list.add(JSONObject.wrap(value)); return this; }

  /** The objects of this array; other values are skipped */
  public List<JSONObject> asObjList() {
    List<JSONObject> res = new ArrayList<>();
    for (Object v : list) if (v instanceof JSONObject) res.add((JSONObject)v);
    return res;
  }

  /** The values of this array as text */
  public List<String> asStringList() {
    List<String> res = new ArrayList<>();
    for (Object v : list) res.add(v == JSONObject.NULL ? null : JSONObject.text(v));
    return res;
  }

  /** The values of this array as plain Java values: lists and maps in place of arrays and objects */
  ArrayList toJava() {
    ArrayList res = new ArrayList();
    for (Object v : list) res.add(JSONObject.unwrap(v));
    return res;
  }

  /** The arrays of this array (an array of rows); other values are skipped, as asObjList skips them */
  public List<JSONArray> asArrayList() {
    List<JSONArray> res = new ArrayList<>();
    for (Object v : list) if (v instanceof JSONArray) res.add((JSONArray)v);
    return res;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) sb.append(',');
      JSONObject.write(sb, list.get(i));
    }
    return sb.append(']').toString();
  }
}
