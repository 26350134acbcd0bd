package com.pelmenix.utils.utils;

/**
 * <p>Description: Object which defines an []Object (only possibility 2)
 * </p>
 */
public class objectPair {
	Object o1=null;
	Object o2=null;
	public Object getfirstmember(){
		return o1;
	}
	public Object getsecondmember(){
		return o2;
	}
	/**
	 * Holds the two references as given; either may be null.
	 */
	public objectPair(Object one,Object two){
		o1=one;o2=two;
	}
}
