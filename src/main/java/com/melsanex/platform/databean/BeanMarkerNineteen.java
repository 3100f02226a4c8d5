package com.melsanex.platform.databean;

class BeanMarkerNineteen implements BeanJson.JsonText
{
}
