/*
 * Global switch that classes copy into a local constant to gate debug logging.
 */
package com.fenmelin.pl;

public class GlobalDebugSetting {

	public static boolean bDebug = false;
}
