/*
 * Declares an empty package-private class that implements MWJsonUtil, with no members.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.MWJsonUtil;

class BeanMarkerTen implements MWJsonUtil
{
}
