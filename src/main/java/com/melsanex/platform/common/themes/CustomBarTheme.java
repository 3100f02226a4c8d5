package com.melsanex.platform.common.themes;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.xml.XmlUtil;

import org.w3c.dom.Element;

/**
 * A bar theme the user made; its id is its name.
 */
public class CustomBarTheme extends BarTheme
{
  @Override
  public void setName(String name)
  {
    super.setName(name);
    setID(name);
  }

  @Override
  public boolean isBuiltIn() { return false; }

  /** Reads a bar_theme element: the name attribute and one child element per bar color. */
  public void readXML(Element el)
  {
    setName(el.getAttribute("name"));
    setUseFlatFill(Boolean.TRUE.equals(CollectionUtil.parseBoolean(el.getAttribute("flatFill"))));
    String s;
    if ((s = XmlUtil.getChildText("up", el)) != null) setUp(CollectionUtil.parseColor(s));
    if ((s = XmlUtil.getChildText("down", el)) != null) setDown(CollectionUtil.parseColor(s));
    if ((s = XmlUtil.getChildText("flat", el)) != null) setFlat(CollectionUtil.parseColor(s));
    if ((s = XmlUtil.getChildText("inside", el)) != null) setInside(CollectionUtil.parseColor(s));
    if ((s = XmlUtil.getChildText("outside", el)) != null) setOutside(CollectionUtil.parseColor(s));
  }
}
