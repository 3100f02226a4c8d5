package com.melsanex.common.ui.util;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

/**
 * An object property that stands for the property called name on whatever object owner holds,
 * bound both ways and following owner to its next object; with none it holds null.
 */
public class SyntheticObjectProperty<T> extends SimpleObjectProperty<T>
{
  private final String name;
  private Property target;

  public SyntheticObjectProperty(ObservableValue owner, String name)
  {
    this.name = name;
    owner.addListener((o, oldValue, newValue) -> follow(newValue));
    follow(owner.getValue());
  }

  private void follow(Object owner)
  {
    if (target != null) unbindBidirectional(target);
    target = owner instanceof QueryProperty ? ((QueryProperty)owner).getProperty(name) : null;
    if (target == null) set(null);
    else bindBidirectional(target);
  }
}
