package app.license;

import prefs.UIPrefs;

/** The chart fonts under the name the price graph reads them by; every member is UIPrefs'. */
public class ChartFonts extends UIPrefs
{
}
