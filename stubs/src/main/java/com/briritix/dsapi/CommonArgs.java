// Stand-in for the maker's absent directory API library: the common per-operation arguments (a time limit; defaults serve).
package com.briritix.dsapi;

public class CommonArgs {
	private int timeLimitMillis = 10000;

	public CommonArgs() {
	}

	public int getTimeLimitMillis() {
		return timeLimitMillis;
	}
}
