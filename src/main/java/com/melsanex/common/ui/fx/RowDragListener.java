package com.melsanex.common.ui.fx;

/**
 * Told after rows were dragged from the source view and dropped on the target view (the same view
 * for a reorder).
 */
public interface RowDragListener
{
  void dragged(Object source, Object target);
}
