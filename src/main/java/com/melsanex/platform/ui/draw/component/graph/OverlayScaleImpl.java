package com.melsanex.platform.ui.draw.component.graph;

/** The overlay scale of a compact study. */
public class OverlayScaleImpl extends OverlayScale
{
}
