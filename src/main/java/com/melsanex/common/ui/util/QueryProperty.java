package com.melsanex.common.ui.util;

import javafx.beans.property.Property;

/**
 * An object whose properties can be looked up by name, so a control can bind to a property of
 * whatever object is current (see SyntheticBooleanProperty).
 */
public interface QueryProperty
{
  /** The property registered under id, or null. */
  Property getProperty(String id);
}
