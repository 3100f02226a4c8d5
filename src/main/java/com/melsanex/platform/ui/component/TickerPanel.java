package com.melsanex.platform.ui.component;

/** The ticker tape of a chart window. */
public class TickerPanel extends AccessoryPanel {
}
