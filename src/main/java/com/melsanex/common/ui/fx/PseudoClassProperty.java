package com.melsanex.common.ui.fx;

import javafx.beans.property.BooleanPropertyBase;
import javafx.css.PseudoClass;
import javafx.scene.Node;

/**
 * A boolean property that mirrors its value into the CSS pseudo-class of the same name on its
 * bean, so style sheets can match e.g. ".tab:selected" or ".dock-station:active".
 */
public class PseudoClassProperty extends BooleanPropertyBase
{
  private final String name;
  private final Object bean;
  private final PseudoClass pseudoClass;

  public PseudoClassProperty(boolean initialValue, String name, Object bean)
  {
    super(initialValue);
    this.name = name;
    this.bean = bean;
    this.pseudoClass = PseudoClass.getPseudoClass(name);
    invalidated();
  }

  @Override
  protected void invalidated()
  {
    if (bean instanceof Node) ((Node)bean).pseudoClassStateChanged(pseudoClass, get());
  }

  @Override public Object getBean() { return bean; }
  @Override public String getName() { return name; }
}
