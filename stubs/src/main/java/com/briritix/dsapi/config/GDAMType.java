// Stand-in for the maker's absent directory configuration library: the kinds of database backend (GDAM) a DSA can hold.
package com.briritix.dsapi.config;

public enum GDAMType {
	IMGDAM;

	public static final GDAMType defaultGDAMType = IMGDAM;
}
