package com.melsanex.common.ui.util;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

/**
 * A boolean property that stands for the property called name on whatever object owner holds.
 * It is bound both ways to that property, and follows owner to its next object; with no object,
 * or one without such a property, it reads false.
 */
public class SyntheticBooleanProperty extends SimpleBooleanProperty
{
  private final String name;
  private Property target;

  public SyntheticBooleanProperty(ObservableValue owner, String name)
  {
    super(false);
    this.name = name;
    owner.addListener((o, oldValue, newValue) -> follow(newValue));
    follow(owner.getValue());
  }

  private void follow(Object owner)
  {
    if (target != null) unbindBidirectional(target);
    target = owner instanceof QueryProperty ? ((QueryProperty)owner).getProperty(name) : null;
    if (target == null) set(false);
    else bindBidirectional(target);
  }
}
