package com.melsanex.platform.ui.draw.component;

/** A menu item's change to a figure's model, applied as one undoable step. */
@FunctionalInterface
public interface MenuItemHandler extends LineAction
{
}
