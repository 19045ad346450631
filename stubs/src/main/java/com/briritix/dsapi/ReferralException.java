// Stand-in for the maker's absent directory API library: the server returned a referral.
package com.briritix.dsapi;

public class ReferralException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	public ReferralException(String message) {
		super(message);
	}

	public ReferralException(String message, Throwable cause) {
		super(message, cause);
	}
}
