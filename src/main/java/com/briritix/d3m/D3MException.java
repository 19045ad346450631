/*
 * Wraps directory client failures, file I/O errors and other exceptions in one checked exception
 * with three public strings: the action under way, a short error text and a detail text. Each
 * constructor picks the error text from the kind of exception it is given and copies that
 * exception's stack trace, so the trace points at the original throw site. getLocalizedMessage
 * joins error and detail for dialogs, while toString gives only the error.
 */
package com.briritix.d3m;

import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.IndicationException;
import com.briritix.dsapi.NoSuchEntryException;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.NotImplementedException;
import com.briritix.dsapi.ReferralException;
import com.briritix.dsapi.SignedOpFailedException;

import java.io.IOException;

/**
 * Generic D3M exception class that constructs an "error" message and a "detail" string
 * that gives more information about the error.
 * The 'action' argument identifies the action that was being performed when the exception was generated.
 *
 */
public class D3MException extends Exception {
    public String action = null;
    public String error = null;
    public String detail = null;

    public D3MException(String action, String message, String more) {
        this.action = action;
        this.error = message;
        this.detail = more;
    }

    /**
     * Catch-all for exceptions that have no dedicated overload. A NullPointerException gets a
     * fixed detail text; any other exception contributes getMessage(), which may be null, and
     * getLocalizedMessage then leaves the detail out.
     */
    public D3MException(String action, String message, Exception ex) {
        this.action = action;
        this.error = message;
        if (ex instanceof NullPointerException)
            this.detail = "Null pointer encountered.";
        else
            this.detail = ex.getMessage();
        this.setStackTrace(ex.getStackTrace());
    }

    /**
     * Java chooses among these overloads by the argument's compile-time type, so an exception
     * caught as DSAPIException lands here with the generic text even when its runtime class has a
     * more specific overload below.
     */
    public D3MException(String action, DSAPIException ex) {
        this.action = action;
        this.error = "Client library exception.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, IOException ex) {
        this.action = action;
        this.error = "File I/O error.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, NoSuchEntryException ex) {
        this.action = action;
        this.error = "The target entry does not exist.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, ReferralException ex) {
        this.action = action;
        this.error = "The directory server returned a referral.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, BadAttributeTypeException ex) {
        this.action = action;
        this.error = "Bad attribute type argument.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, BadValueException ex) {
        this.action = action;
        this.error = "Bad attribute value in argument.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, BadSyntaxException ex) {
        this.action = action;
        this.error = "Bad attribute value syntax in argument.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, SignedOpFailedException ex) {
        this.action = action;
        this.error = "Signed operation failed.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, NotBoundException ex) {
        this.action = action;
        this.error = "Connection to directory server failed.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }

    public D3MException(String action, NotImplementedException ex) {
        this.action = action;
        this.error = "Operation not implemented.";
        this.detail = ex.toString();
        this.setStackTrace(ex.getStackTrace());
    }
    
    /**
     * The error text is looked up from the indication's error type, and the detail is the bare
     * getMessage() rather than toString() as in the other library overloads.
     */
    public D3MException(String action, IndicationException ex) {
        this.action = action;
        this.error = IndicationException.getErrorValueString(ex.getErrorType());
        this.detail = ex.getMessage();
        this.setStackTrace(ex.getStackTrace());
    }

    /**
     * Gives only the short error text, so logging or string concatenation of this exception omits
     * the detail.
     */
    public String toString() {
        return error;
    }

    /**
     * Appends the detail after a colon unless it is null or blank: error "File I/O error." with
     * detail "disk full" gives "File I/O error.: disk full", while the "" detail from connectDSA
     * gives only the error text.
     */
    public String getLocalizedMessage() {
        String result = error;
        if (detail != null && detail.trim().length() != 0)
            result += ": " + detail;
        return result;
    }
}
