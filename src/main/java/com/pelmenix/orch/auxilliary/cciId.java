package com.pelmenix.orch.auxilliary;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Splits an id string into its "_" separated parts.
 */
public class cciId extends ArrayList
{
	// creates an array list with id elements...
	public cciId(String s)
	{
		// For example "eE12_3" gives ["12", "3"] and "a_b" gives ["a", "b"]. StringTokenizer drops
		// empty parts, so "a__b" also gives ["a", "b"].
		int e = s.indexOf("eE");
		StringTokenizer st;
		if (e != -1
			// if it contains eE then it is in the form eE####, use substring
			// to lose the eE characters...
			) st = new StringTokenizer(s.substring(2), "_");
		else
			st = new StringTokenizer(s, "_");
		while (st.hasMoreTokens())
		{
			add(st.nextToken());
		}
	}

	// i-th element counted from the beginning (1-based)
	public String first(int i)
	{
		if (i > 0 && i <= size())
			return (String) get(i - 1);
		else
			return "";
	}

	/**
	 * i-th element counted from the end (1-based), so last(1) is the final part. Out of range
	 * gives "".
	 */
	public String last(int i)
	{
		if (i > 0 && i <= size())
			return (String) get(size() - i);
		else
			return "";
	}

	/**
	 * Joins the parts from the i-th (1-based) to the end with "_", e.g. rest(2) of a_b_c is "b_c".
	 * Out of range gives "".
	 */
	public String rest(int i)
	{
		int j = 0;
		if (i > 0 && i <= size())
		{
			StringBuffer e = new StringBuffer();
			while (j < size())
			{
				if (j >= i -1)
				{
					e.append((String) get(j));
					if (j < size() - 1)
						e.append("_");
				}
				j++;
			}
			return e.toString();
		}
		else
			return "";
	}
}
