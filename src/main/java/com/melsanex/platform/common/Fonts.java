package com.melsanex.platform.common;

/**
 * The program's fonts under the name the charts and drawing components use: AppFonts.
 */
public class Fonts extends AppFonts
{
}
