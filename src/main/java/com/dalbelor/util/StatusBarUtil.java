/*
 * Declares an empty class with no fields or methods.
 */
package com.dalbelor.util;

public class StatusBarUtil {

}
