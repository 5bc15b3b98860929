/*
 * True for null or zero length; a string of spaces counts as not empty.
 */
package com.symeza.symeza.cn_ls_10136;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
