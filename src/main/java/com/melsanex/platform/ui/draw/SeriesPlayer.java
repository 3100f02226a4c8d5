package com.melsanex.platform.ui.draw;

public class SeriesPlayer
{
}
