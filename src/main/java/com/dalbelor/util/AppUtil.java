/*
 * Holds one static method whose empty body has no effect.
 */
package com.dalbelor.util;

public class AppUtil {
	public static void getAppInfo(){
	}
}
