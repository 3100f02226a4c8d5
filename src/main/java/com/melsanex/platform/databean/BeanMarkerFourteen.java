package com.melsanex.platform.databean;

import app.util.JsonText;

/**
 * Marker type for JsonText. It declares no members of its own.
 */
class BeanMarkerFourteen implements JsonText
{
}
