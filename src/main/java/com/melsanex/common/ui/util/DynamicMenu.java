package com.melsanex.common.ui.util;

import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/**
 * A menu whose items are rebuilt by its callback each time it is about to show, so they reflect
 * the state at that moment.
 */
public class DynamicMenu extends Menu
{
  private final Consumer<ObservableList<MenuItem>> builder;

  public DynamicMenu(String text, Consumer<ObservableList<MenuItem>> builder)
  {
    super(text);
    this.builder = builder;
    // A menu with no items is not shown, so one build happens now; later builds replace it.
    rebuild();
    setOnShowing(e -> rebuild());
  }

  public void rebuild()
  {
    getItems().clear();
    builder.accept(getItems());
    // An empty menu (or one of hidden items) would never show, and so never be built again: a
    // disabled item keeps it showable.
    if (getItems().stream().noneMatch(MenuItem::isVisible)) { MenuItem none = new MenuItem(); none.setDisable(true); getItems().add(none); }
  }
}
