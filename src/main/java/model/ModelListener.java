package model;

import com.melsanex.platform.ui.draw.FigureModels;

/** Told when the drawings stored in a graph's model are added, removed, selected, shown or hidden. */
public interface ModelListener extends FigureModels.ModelListener
{
}
