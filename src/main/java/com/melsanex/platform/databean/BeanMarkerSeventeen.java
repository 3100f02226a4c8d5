package com.melsanex.platform.databean;

class BeanMarkerSeventeen implements BeanJson.JsonText
{
}
