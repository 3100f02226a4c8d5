/*
 * Declares an empty package-private class that implements JsonText, with no members.
 */
package com.melsanex.platform.databean;

import app.util.JsonText;

class BeanMarkerEighteen implements JsonText
{
}
