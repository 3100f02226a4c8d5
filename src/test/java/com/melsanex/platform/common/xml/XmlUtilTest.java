/*
 * Checks the XmlUtil readers on one small document: text, number, child, field and attribute
 * lookups, their empty results when an element is missing, and XPath queries over the whole
 * document.
 */
package com.melsanex.platform.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XmlUtilTest
{
  /**
   * f elements sit both under msg and under grp, so direct-child and whole-document lookups give
   * different counts.
   */
  private static final String XML = "<license version='2'><key> ABCD-1234 </key><qty>3.5</qty>"
      + "<msg><f n='55'>ES</f><f n='15'>USD</f></msg><grp><f n='9029'>x</f></grp></license>";

  @Test
  void readsChildTextNumbersAndFields() throws Exception
  {
    Element root = XmlUtil.parse(XML).getDocumentElement();
    // The key text comes back trimmed.
    assertEquals("ABCD-1234", XmlUtil.getElementText("key", root));
    assertEquals(3.5, XmlUtil.getDouble("qty", root));
    assertEquals("USD", XmlUtil.getFieldValue("n", "15", XmlUtil.getChild("msg", root)));
    // findByAttribute searches below direct children and reaches the f inside grp, while
    // getChildren counts only msg's own two.
    assertEquals("x", XmlUtil.findByAttribute("n", "9029", root).getTextContent());
    assertEquals(2, XmlUtil.getChildren("f", XmlUtil.getChild("msg", root)).size());
  }

  @Test
  void missingElementsGiveNullOrZero() throws Exception
  {
    Element root = XmlUtil.parse(XML).getDocumentElement();
    // For a missing element, text lookups give null or an empty string, integer lookups give 0,
    // and float and XPath double lookups give null.
    assertNull(XmlUtil.getText("name", root));
    assertEquals("", XmlUtil.getOptionalText("name", root));
    assertEquals(0, XmlUtil.getInt("count", root));
    assertNull(XmlUtil.getChildFloat("price", root));
    assertNull(XmlUtil.xpathDouble("//price", root));
  }

  @Test
  void xpathSelectsAcrossTheDocument() throws Exception
  {
    Element root = XmlUtil.parse(XML).getDocumentElement();
    // //f matches all three f elements: two in msg and one in grp.
    assertEquals(3, XmlUtil.selectNodes("//f", root).size());
    assertEquals("ES", XmlUtil.xpathString("//msg/f[@n='55']", root));
  }
}
