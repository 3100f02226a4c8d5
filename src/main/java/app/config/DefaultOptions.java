package app.config;

/**
 * The settings a new instrument overlay starts with, before the user picks its instrument.
 */
public class DefaultOptions extends OverlaySettings
{
}
