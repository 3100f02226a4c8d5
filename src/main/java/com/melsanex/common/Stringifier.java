package com.melsanex.common;

/**
This interface allows you to define a method for converting an object to a nicely formatted string.  For example,
when formatting a number, if you want to make sure that it is always formatted with 2 digits after the decimal point,
you can implement a Stringifier for that purpose.
*/
public interface Stringifier
{
	/**
	 * Returns the display string for o; callers decide what a null argument means.
	 */
	public String format(Object o);
}
