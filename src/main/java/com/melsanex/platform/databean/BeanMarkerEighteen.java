package com.melsanex.platform.databean;

class BeanMarkerEighteen implements BeanJson.JsonText
{
}
