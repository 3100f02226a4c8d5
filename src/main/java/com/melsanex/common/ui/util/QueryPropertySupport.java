/*
 * Keeps properties in a map by id: register adds them, and getProperty returns one by id, or null
 * when none is registered under it.
 */
package com.melsanex.common.ui.util;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.Property;

/**
 * Holds the named properties of a QueryProperty.
 */
public class QueryPropertySupport implements QueryProperty
{
  private final Map<String, Property> properties = new HashMap<>();

  /**
   * Registering an id again replaces its earlier property.
   */
  public void register(String id, Property property) { properties.put(id, property); }

  @Override
  public Property getProperty(String id) { return properties.get(id); }
}
