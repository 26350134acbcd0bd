/*
 * Sorts strings numerically when both parse as Double, and otherwise case-insensitively by their
 * lowercased text; a null is treated as empty text.
 */
package com.pelmenix.utils.utils;

import java.util.Comparator;

public class AlphaNumericComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		String s1 = (String) o1;
		String s2 = (String) o2;
		if (s1 == null) {
			s1 = "";
		}
		if (s2 == null) {
			s2 = "";
		}
		// stuff for sort two numbers as numeric
		Double double1 = null;
		Double double2 = null;
		boolean asdouble = false;
		// Both strings must parse for numeric order: "9" sorts before "10", while "10" against "a"
		// falls back to text order.
		try {
			double1 = new Double(s1);
			double2 = new Double(s2);
			asdouble = true;
		}
		catch (Exception e) {
			asdouble = false;
		}
		String lower_s1;
		String lower_s2;

		if (asdouble) {
			return double1.compareTo(double2);
		}
		else {
			// case-insensitive comparison
			lower_s1 = s1.toLowerCase();
			lower_s2 = s2.toLowerCase();
			return lower_s1.compareTo(lower_s2);
		}
	}
}
