package com.melsanex.platform.databean;

class BeanMarkerTwenty implements BeanJson.JsonText
{
}
