// Stand-in for the maker's absent directory API library: a server error result carrying its error type.
package com.briritix.dsapi;

public class IndicationException extends DSAPIException {
	private static final long serialVersionUID = 1L;

	/** The kinds of server error results. */
	public enum ErrType {
		ATTRIBUTE_ERROR, NAME_ERROR, SERVICE_ERROR, REFERRAL, SECURITY_ERROR, UPDATE_ERROR, ABANDONED
	}

	private final ErrType errorType;

	public IndicationException(String message, ErrType errorType) {
		super(message);
		this.errorType = errorType;
	}

	public ErrType getErrorType() {
		return errorType;
	}

	public static String getErrorValueString(ErrType errorType) {
		if (errorType == null)
			return "unknown error";
		switch (errorType) {
		case ATTRIBUTE_ERROR: return "attribute error";
		case NAME_ERROR: return "name error";
		case SERVICE_ERROR: return "service error";
		case REFERRAL: return "referral";
		case SECURITY_ERROR: return "security error";
		case UPDATE_ERROR: return "update error";
		default: return "operation abandoned";
		}
	}
}
