package com.melsanex.platform.databean;

/**
 * Marker type for BeanJson.JsonText. It declares no members of its own.
 */
class BeanMarkerFour implements BeanJson.JsonText
{
}
