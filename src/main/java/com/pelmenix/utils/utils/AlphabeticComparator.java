package com.pelmenix.utils.utils;

import java.util.Comparator;

/**
 * Orders strings alphabetically, ignoring case; strings that differ only
 * in case keep a fixed order, so that they stay apart in a sorted map.
 */
public class AlphabeticComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		String s1 = (String) o1;
		String s2 = (String) o2;
		if (s1 == null) {
			s1 = "";
		}
		if (s2 == null) {
			s2 = "";
		}
		int ret = s1.compareToIgnoreCase(s2);
		if (ret == 0) {
			ret = s1.compareTo(s2);
		}
		return ret;
	}
}
