package com.melsanex.common.ui.fx;

import javafx.scene.Cursor;

/**
 * A mouse cursor the program picks by name (a figure handle, an order type...), turned into the
 * JavaFX cursor it shows.
 */
public interface FxCursor
{
  Cursor toCursor();

  default Cursor getCursor() { return toCursor(); }
}
