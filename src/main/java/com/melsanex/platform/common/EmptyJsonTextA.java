/*
 * Implements JsonText without adding any fields or methods of its own.
 */
package com.melsanex.platform.common;

import app.util.JsonText;

class EmptyJsonTextA implements JsonText
{
}
