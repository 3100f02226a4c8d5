package com.melsanex.platform.common;

/**
 * The display defaults under the name the drawing components read them by: AppSettings.
 */
public class DisplayDefaults extends AppSettings
{
}
