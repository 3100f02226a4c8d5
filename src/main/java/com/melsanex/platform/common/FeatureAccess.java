package com.melsanex.platform.common;

/**
 * The licensed features under the name the drawing components ask by: FeatureFlags.
 */
public class FeatureAccess extends FeatureFlags
{
}
