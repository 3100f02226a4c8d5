package com.melsanex.platform.common.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers: parsing, child elements by tag name, element text read as numbers, XPath queries
 * and XML text output. Lookups of a missing element give null (or 0 for primitives).
 */
public class XmlUtil
{
  private static DocumentBuilder builder() throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(false);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setXIncludeAware(false);
    return f.newDocumentBuilder();
  }

  // ---- parsing

  /** Parses XML text; text that is not well-formed XML fails with an IllegalArgumentException */
  public static Document parse(String xml)
  {
    try {
      return builder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
    }
    catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public static Document parse(InputStream in) throws Exception { return builder().parse(in); }

  public static Document parse(File file) throws Exception { return builder().parse(file); }

  public static Document parseFile(File file) throws Exception { return parse(file); }

  public static Document newDocument() throws Exception { return builder().newDocument(); }

  // ---- children

  /** The first child element with this tag, or null. */
  public static Element getChild(String name, Node parent)
  {
    if (parent == null) return null;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(n.getNodeName())) return (Element)n;
    return null;
  }

  public static Element getChildElement(String name, Node parent) { return getChild(name, parent); }
  public static Element findChild(String name, Node parent) { return getChild(name, parent); }

  /** The child elements with this tag, in document order. */
  public static List<Element> getChildren(String name, Node parent)
  {
    List<Element> list = new ArrayList<>();
    if (parent == null) return list;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) list.add((Element)n);
    return list;
  }

  public static List<Element> getChildElements(String name, Node parent) { return getChildren(name, parent); }
  /** Every child element, whatever its tag. */
  public static List<Element> getChildElements(Node parent) { return getChildren(null, parent); }
  public static List<Element> findChildren(String name, Node parent) { return getChildren(name, parent); }

  // ---- text of a child

  /** The trimmed text of the child element with this tag, or null when there is none. */
  public static String getText(String name, Node parent)
  {
    Element e = getChild(name, parent);
    return e == null ? null : e.getTextContent().trim();
  }

  /** The trimmed text of the node itself. */
  public static String getText(Node node) { return node == null ? null : node.getTextContent().trim(); }

  public static String getChildText(String name, Node parent) { return getText(name, parent); }
  public static String getChildValue(String name, Node parent) { return getText(name, parent); }
  public static String getElementText(String name, Node parent) { return getText(name, parent); }
  /** Like getText, but "" for a missing child. */
  public static String getOptionalText(String name, Node parent)
  {
    String s = getText(name, parent);
    return s == null ? "" : s;
  }

  public static double getDouble(String name, Node parent) { return toDouble(getText(name, parent)); }
  public static float getFloat(String name, Node parent) { return (float)getDouble(name, parent); }
  public static int getInt(String name, Node parent) { return (int)toDouble(getText(name, parent)); }
  public static int getInteger(String name, Node parent) { return getInt(name, parent); }
  public static double getQuantity(String name, Node parent) { return getDouble(name, parent); }

  /** The child's value, or null when the child is missing or empty. */
  public static Float getChildFloat(String name, Node parent)
  {
    String s = getText(name, parent);
    return s == null || s.isEmpty() ? null : Float.valueOf((float)toDouble(s));
  }

  private static double toDouble(String s)
  {
    if (s == null || s.trim().isEmpty()) return 0;
    try { return Double.parseDouble(s.trim()); }
    catch (NumberFormatException e) { return 0; }
  }

  // ---- attributes

  public static boolean getBooleanAttribute(String name, Element e) { return e != null && Boolean.parseBoolean(e.getAttribute(name).trim()); }
  public static int getIntAttribute(String name, Element e) { return e == null ? 0 : (int)toDouble(e.getAttribute(name)); }

  /** The first element under root (root included) whose attribute has this value, or null. */
  public static Element findByAttribute(String attr, String value, Element root)
  {
    if (root == null) return null;
    if (value.equals(root.getAttribute(attr))) return root;
    for (Element c : getChildren(null, root)) {
      Element e = findByAttribute(attr, value, c);
      if (e != null) return e;
    }
    return null;
  }

  /** The child element whose attribute has this value, or null: a field of a message. */
  public static Element findField(String attr, String value, Element parent)
  {
    for (Element c : getChildren(null, parent)) if (value.equals(c.getAttribute(attr))) return c;
    return null;
  }

  /** The trimmed text of findField's element, or null. */
  public static String getFieldValue(String attr, String value, Element parent)
  {
    Element e = findField(attr, value, parent);
    return e == null ? null : e.getTextContent().trim();
  }

  // ---- XPath

  public static List<Element> selectNodes(String expr, Object node)
  {
    List<Element> list = new ArrayList<>();
    try {
      NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate(expr, node, XPathConstants.NODESET);
      for (int i = 0; i < nl.getLength(); i++) if (nl.item(i) instanceof Element) list.add((Element)nl.item(i));
    }
    catch (Exception e) { e.printStackTrace(); }
    return list;
  }

  public static List<Element> xpathNodes(String expr, Object node) { return selectNodes(expr, node); }

  public static Element selectElement(String expr, Object node)
  {
    List<Element> list = selectNodes(expr, node);
    return list.isEmpty() ? null : list.get(0);
  }

  /** The trimmed text of the first node the expression selects, or null. */
  public static String selectText(String expr, Object node)
  {
    try {
      Node n = (Node)XPathFactory.newInstance().newXPath().evaluate(expr, node, XPathConstants.NODE);
      return n == null ? null : n.getTextContent().trim();
    }
    catch (Exception e) { e.printStackTrace(); return null; }
  }

  public static String xpathString(String expr, Object node) { return selectText(expr, node); }

  public static Double xpathDouble(String expr, Object node)
  {
    String s = selectText(expr, node);
    return s == null || s.isEmpty() ? null : Double.valueOf(toDouble(s));
  }

  public static Float xpathFloat(String expr, Object node)
  {
    Double d = xpathDouble(expr, node);
    return d == null ? null : Float.valueOf(d.floatValue());
  }

  public static int xpathInt(String expr, Object node)
  {
    Double d = xpathDouble(expr, node);
    return d == null ? 0 : d.intValue();
  }

  // ---- output

  public static String toXMLString(Node node)
  {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(w));
      return w.toString();
    }
    catch (Exception e) { e.printStackTrace(); return null; }
  }

  public static String describe(Node node) { return toXMLString(node); }

  /**
   * What the element holds, as text: its child elements written out as XML, or its text when it
   * has no child elements.
   */
  public static String getContent(Element e)
  {
    if (e == null) return null;
    List<Element> children = getChildren(null, e);
    if (children.isEmpty()) return e.getTextContent();
    StringBuilder sb = new StringBuilder();
    for (Element c : children) sb.append(toXMLString(c));
    return sb.toString();
  }

  public static String parseElement(Element e) { return getContent(e); }
}
