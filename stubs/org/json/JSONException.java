/*
 * Stand-in for the JSON library the program was built with (an org.json variant with extra
 * readers such as str, obj, is, getObjList and getColor). Written here from the program's calls.
 */
package org.json;

public class JSONException extends RuntimeException {
  public JSONException(String message) { super(message); }
  public JSONException(String message, Throwable cause) { super(message, cause); }
}
