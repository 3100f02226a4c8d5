/*
 * The default methods persist nothing: serialize gives an empty string, and readElement ignores
 * its element and passes null to fromJson, which returns null.
 */
package com.melsanex.common.ui.dock;

import org.json.JSONObject;
import org.w3c.dom.Element;

public interface DockLayoutStore extends app.util.JsonText
{
  default String serialize(Dockable root) { return ""; }
  default Dockable readElement(Element e) { return fromJson((JSONObject)null); }
  default Dockable fromJson(JSONObject o) { return null; }
}
