/*
 * Matches the device's Build.MODEL against a given name, either exactly or as a prefix.
 */
package com.fennevo.fsn2;

class fsn2Util
{
	// Build.MODELとの等価比較
	public static boolean isModelNameEquals(String modelName) {
		return android.os.Build.MODEL.equals(modelName);
	}

	// 文字列のBegin値比較
	public static boolean isModelNameStartWith(String modelName) {
		// The length check keeps substring in range, so a name longer than the model just returns
		// false.
		if(android.os.Build.MODEL.length() >= modelName.length()) {
			return android.os.Build.MODEL.substring(0, modelName.length()).equals(modelName);
		}
		return false;
	}
}
