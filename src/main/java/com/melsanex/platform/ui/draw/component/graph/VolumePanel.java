package com.melsanex.platform.ui.draw.component.graph;

/**
 * The pane of a volume study: its values are never negative.
 */
public class VolumePanel extends GraphPane
{
}
