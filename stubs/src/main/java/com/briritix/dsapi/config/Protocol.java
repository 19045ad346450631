// Stand-in for the maker's absent directory configuration library: the DSA-to-DSA protocols (DSP chains, DISP shadows).
package com.briritix.dsapi.config;

public enum Protocol {
	DSP,
	DISP
}
