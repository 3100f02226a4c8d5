/*
 * Renders Java values as JSON text without building a tree: stringOf writes one value, the pair
 * builders put a quoted name and a colon before it, and joinPairs and arrayOf wrap the pieces in
 * braces or brackets. Every alias ends in nvp, rawNvp, listNvp or joinPairs. Rendering and joining
 * are static; the pair builders are default methods that an implementing class calls unqualified.
 * JsonPersistable.toJson hands its getNVPs list to joinPairs, so an object's text is its pairs in
 * list order.
 */
package app.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes JSON text a piece at a time. A name/value pair ("nvp", "field") is the text
 * <code>"name":value</code>; an empty string stands for a pair that is left out (a null value, or a
 * value equal to its default), and the joiners skip it. Values are written by {@link #stringOf}:
 * colours as "#rrggbbaa", fonts as "name-style-size", files as paths, arrays and collections as
 * JSON arrays, persistable objects as their own JSON object. org.json.JSONObject reads them back.
 */
public interface JsonText {

  // ---- values

  /** The JSON text of a value */
  static String stringOf(Object v) {
    if (v == null) return "null";
    if (v instanceof String) return JSONObject.quote((String)v);
    if (v instanceof Double || v instanceof Float) {
      double d = ((Number)v).doubleValue();
      // JSON has no literal for NaN or infinity, so both become null.
      if (Double.isNaN(d) || Double.isInfinite(d)) return "null";
      // Whole values under 1e15 in magnitude print without a fraction: 3.0 gives 3, -0.0 gives 0,
      // and 1e16 stays 1.0E16. A Float keeps its own float text, so 0.1f gives 0.1.
      return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long)d) : String.valueOf(v);
    }
    if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
    // name() is used rather than toString(), so the text stays the constant's name even if
    // toString is overridden.
    if (v instanceof Enum) return JSONObject.quote(((Enum)v).name());
    if (v instanceof Color) {
      Color c = (Color)v;
      return JSONObject.quote(String.format("#%02x%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
    }
    if (v instanceof javafx.scene.paint.Color) {
      javafx.scene.paint.Color c = (javafx.scene.paint.Color)v;
      // JavaFX channels run from 0 to 1, so each is scaled by 255 and rounded: 0.5 gives 128,
      // written 80. Opacity takes the alpha place.
      return JSONObject.quote(String.format("#%02x%02x%02x%02x", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
          Math.round(c.getBlue() * 255), Math.round(c.getOpacity() * 255)));
    }
    if (v instanceof Font) {
      Font f = (Font)v;
      String style = f.isBold() ? (f.isItalic() ? "BOLDITALIC" : "BOLD") : (f.isItalic() ? "ITALIC" : "PLAIN");
      return JSONObject.quote(f.getName() + "-" + style + "-" + f.getSize());
    }
    if (v instanceof File) return JSONObject.quote(((File)v).getPath());
    if (v instanceof java.awt.Insets) {
      java.awt.Insets i = (java.awt.Insets)v;
      return "{\"top\":" + i.top + ",\"left\":" + i.left + ",\"bottom\":" + i.bottom + ",\"right\":" + i.right + "}";
    }
    // Coordinates go through stringOf, so whole values lose the fraction: (3.0, 2.5) gives
    // {"x":3,"y":2.5}.
    if (v instanceof Point2D) return "{\"x\":" + stringOf(((Point2D)v).getX()) + ",\"y\":" + stringOf(((Point2D)v).getY()) + "}";
    if (v instanceof javafx.geometry.Point2D) return "{\"x\":" + stringOf(((javafx.geometry.Point2D)v).getX()) + ",\"y\":" + stringOf(((javafx.geometry.Point2D)v).getY()) + "}";
    // This is checked before Map and Collection, so a persistable object that is also one of those
    // is written as its own JSON object.
    if (v instanceof JsonPersistable) return ((JsonPersistable)v).toJson();
    if (v instanceof JSONObject || v instanceof JSONArray) return v.toString();
    // Values inside the map are converted by JSONObject, not by the rules above.
    if (v instanceof Map) return new JSONObject((Map)v).toString();
    if (v instanceof Collection) return arrayOf((Collection)v);
    // Arrays of any component type, primitives included, are read by reflection into a list:
    // float[] {6f, 4f} gives [6,4].
    if (v.getClass().isArray()) {
      List l = new ArrayList();
      for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) l.add(java.lang.reflect.Array.get(v, i));
      return arrayOf(l);
    }
    return JSONObject.quote(v.toString());
  }

  /** A JSON array of the values; text that already is JSON goes in as it is */
  static String arrayOf(Collection values) {
    StringBuilder sb = new StringBuilder("[");
    for (Object o : values) {
      // A length above 1 means an element was already written, so commas fall only between
      // elements; an empty collection gives [].
      if (sb.length() > 1) sb.append(',');
      // Text already holding a JSON object or array goes in unquoted, and other strings are
      // quoted. Empty strings are quoted too rather than skipped: a, {"x":1} and "" give
      // ["a",{"x":1},""].
      sb.append(o instanceof String && isJson((String)o) ? (String)o : stringOf(o));
    }
    return sb.append(']').toString();
  }

  /** True when the text is a JSON object or array */
  static boolean isJson(String s) {
    if (s == null) return false;
    String t = s.trim();
    if (!(t.startsWith("{") && t.endsWith("}")) && !(t.startsWith("[") && t.endsWith("]"))) return false;
    // org.json throws a RuntimeException on bad text, and the catch turns that into false.
    try {
      if (t.startsWith("{")) new JSONObject(t);
      else new JSONArray(t);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  static boolean isValid(String s) { return isJson(s); }

  /** Appends the text escaped for use inside a JSON string */
  default void appendEscaped(StringBuffer buf, String s) {
    String q = JSONObject.quote(s);
    // JSONObject.quote adds the surrounding quotes, so characters 1 to length-1 keep only the
    // escaped body: a"b is appended as a\"b.
    buf.append(q, 1, q.length() - 1);
  }

  // ---- joiners

  /** A JSON object of the pairs, skipping the empty ones */
  default String toObject(String... nvps) { return joinPairs(Arrays.asList(nvps)); }
  /**
   * The joiners down to formatValues are other names for joinPairs and behave the same.
   */
  default String buildNvp(String[] nvps) { return toObject(nvps); }
  default String jsonObject(String[] nvps) { return toObject(nvps); }
  default String jsonObject(List nvps) { return joinPairs(nvps); }
  default String formatCollection(List<String> nvps) { return joinPairs(nvps); }
  default String formatValues(Object... nvps) { return joinPairs(Arrays.asList(nvps)); }

  static String joinPairs(Collection nvps) {
    StringBuilder sb = new StringBuilder("{");
    for (Object o : nvps) {
      // Null and empty elements are skipped, so left-out pairs leave no stray comma. Others go in
      // by toString, unescaped and unchecked for duplicates: "a":1, "" and "b":true give
      // {"a":1,"b":true}, and no pairs give {}.
      if (o == null || o.toString().isEmpty()) continue;
      if (sb.length() > 1) sb.append(',');
      sb.append(o);
    }
    return sb.append('}').toString();
  }

  // ---- pairs

  default String fieldName(String name) { return JSONObject.quote(name) + ":"; }

  /** "name":value, or "" for a null value */
  default String nvp(String name, Object value) { return value == null ? "" : fieldName(name) + stringOf(value); }
  /** "name":value, or "" when the value equals its default */
  default String nvp(String name, Object value, Object def) { return Objects.equals(value, def) ? "" : nvp(name, value); }
  /**
   * The primitive overloads compare with ==; when the value differs, it is boxed and goes to
   * nvp(String, Object).
   */
  default String nvp(String name, boolean value, boolean def) { return value == def ? "" : nvp(name, value); }
  default String nvp(String name, long value, long def) { return value == def ? "" : nvp(name, value); }
  /**
   * A NaN value never equals its default, so it is always written, as "name":null.
   */
  default String nvp(String name, double value, double def) { return value == def ? "" : nvp(name, value); }

  /** "name":raw, the value written as it is */
  default String rawNvp(String name, Object raw) { return raw == null ? "" : fieldName(name) + raw; }
  default String rawNVP(String name, Object raw) { return rawNvp(name, raw); }
  default String jsonValue(String name, String json) { return rawNvp(name, json); }
  default String jsonNvp(String name, Object json) { return rawNvp(name, json); }
  default String nvpJson(String name, String json) { return rawNvp(name, json); }
  /**
   * A String is taken as ready JSON text and written unquoted; any other value goes through
   * stringOf.
   */
  default String objectNvp(String name, Object json) { return json instanceof String ? rawNvp(name, json) : nvp(name, json); }
  default String objectField(String name, JSONObject obj) { return nvp(name, obj); }
  default String objNVP(String name, Object obj) { return objectNvp(name, obj); }

  /** A list of values or of JSON texts, as a JSON array */
  default String listNvp(String name, Collection values) { return values == null ? "" : fieldName(name) + arrayOf(values); }
  default String listNVP(String name, Collection values) { return listNvp(name, values); }
  default String listField(String name, List<String> values) { return listNvp(name, values); }

  default String nvpString(String name, String value) { return nvp(name, value); }
  default String stringNVP(String name, String value) { return nvp(name, value); }
  default String nvpText(String name, String value) { return nvp(name, value); }
  default String stringNvp(String name, String value) { return nvp(name, value); }
  default String stringField(String name, String value) { return nvp(name, value); }
  default String jsonString(String name, String value) { return nvp(name, value); }

  /**
   * A boolean is never null, so the forms without a default always write the pair.
   */
  default String boolNVP(String name, boolean value) { return nvp(name, value); }
  /**
   * The forms with a default resolve to the primitive boolean overload and drop a value equal to
   * the default.
   */
  default String boolNVP(String name, boolean value, boolean def) { return nvp(name, value, def); }
  default String boolNvp(String name, boolean value, boolean def) { return nvp(name, value, def); }
  default String boolField(String name, boolean value) { return nvp(name, value); }
  default String booleanField(String name, boolean value) { return nvp(name, value); }
  default String jsonBoolean(String name, boolean value, boolean def) { return nvp(name, value, def); }
  default String optBoolField(String name, boolean value, boolean def) { return nvp(name, value, def); }
  default String nvpUnlessDefault(String name, boolean value, boolean def) { return nvp(name, value, def); }
  default String toNVP(String name, boolean value, boolean def) { return nvp(name, value, def); }
  default String toNVP(String name, Object value) { return nvp(name, value); }
  default String boolNVPDefault(String name, boolean value, boolean def) { return nvp(name, value, def); }
  /** "name":true when set, else left out */
  default String flagNVP(String name, boolean value) { return value ? nvp(name, true) : ""; }

  default String intNVP(String name, int value) { return nvp(name, value); }
  /**
   * No int overload of nvp with a default exists, so the ints widen to the long one: intNVP("n",
   * 0, 0) gives "".
   */
  default String intNVP(String name, int value, int def) { return nvp(name, value, def); }
  default String intField(String name, long value) { return nvp(name, value); }
  default String jsonInt(String name, int value) { return nvp(name, value); }
  default String doubleNVP(String name, double value) { return nvp(name, value); }
  default String doubleField(String name, double value) { return nvp(name, value); }
  /**
   * The floats widen to the double overload, so only an exactly equal value is dropped.
   */
  default String optFloatField(String name, float value, float def) { return nvp(name, value, def); }
  /**
   * The Object forms compare with Objects.equals, so an enum or colour equal to its default is
   * dropped, and two nulls count as equal.
   */
  default String valueNVP(String name, Object value, Object def) { return nvp(name, value, def); }
  default String valueNVP(String name, Object value) { return nvp(name, value); }
  default String enumNVP(String name, Object value, Object def) { return nvp(name, value, def); }
  default String pointNVP(String name, Object point) { return nvp(name, point); }

  default String colorField(String name, Object color) { return nvp(name, color); }
  default String fontField(String name, Font font) { return nvp(name, font); }
  /** A dash pattern as an array, left out when solid */
  default String dashField(String name, float[] dash) { return dash == null || dash.length == 0 ? "" : nvp(name, dash); }
}
