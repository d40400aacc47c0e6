/*
 * Groups a name with a list of key and value pairs held in a private inner class.
 */
package com.bravaRa;

import java.util.ArrayList;

public class Providers {
	
	String name;
	private class Keys{
		String Key;
		String value;
	}
	
	ArrayList<Keys> keys = new ArrayList<Keys>();
}
