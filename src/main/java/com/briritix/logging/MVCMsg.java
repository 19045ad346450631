/*
 * Provides one static method per message of the mvc facility. Each method stamps the current time,
 * turns its arguments into a string array and sends the event to two sinks in turn. First
 * MessageFacility.log gets it by numeric id, then BriritixLogger.callListeners gets it with a
 * severity level, the facility name, a %n template and the matching entry of the messages table.
 * Each message also has an _isLoggable check that reports whether either sink would take it. A
 * message's id, template, table index and level must stay in step across these places, since only
 * position and naming tie them together.
 */
package com.briritix.logging;

import java.util.Date;

import com.briritix.logging.BriritixLogRecord.MSGlevel;

// Message catalogue constants for MVC subsystem.
public class MVCMsg {

	/**
	 * Information-level; p becomes the first array element and p2 the second, matching %1 and %2
	 * in dsa_bind_ok_text, where %2 appears first in the text.
	 */
	public static void dsa_bind_ok(String p,String p2) {
		// The time is taken before either sink is called, so listeners get the moment of the call
		// rather than the time after MessageFacility.log returns.
		Date msgTime = new Date();
		// ""+p turns a null argument into the text "null", so the array never holds a null
		// element; the same array goes to both sinks.
		String mvcArgsArray[] = { ""+p,""+p2};
		MessageFacility.log(MSG_mvc_dsa_bind_ok, mvcArgsArray);
		// messages[0] must be the dsa_bind_ok entry; the level here has to match the one tested in
		// dsa_bind_ok_isLoggable.
		BriritixLogger.callListeners(MSGlevel.information, facilityName, dsa_bind_ok_text, messages[0], msgTime,mvcArgsArray, null);
	}

	/**
	 * Warning-level; p3 fills %3, the failure detail placed after "failed with", so the three
	 * arguments line up with %1 to %3.
	 */
	public static void dsa_bind_fail(String p,String p2,String p3) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3};
		MessageFacility.log(MSG_mvc_dsa_bind_fail, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.warning, facilityName, dsa_bind_fail_text, messages[1], msgTime,mvcArgsArray, null);
	}

	/**
	 * p2 is an int that ""+p2 renders as decimal text, so dsa_poll_starting("host", 42) builds
	 * {"host","42"} for "polling %1 (ref:#%2)".
	 */
	public static void dsa_poll_starting(String p,int p2) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2};
		MessageFacility.log(MSG_mvc_dsa_poll_starting, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.information, facilityName, dsa_poll_starting_text, messages[2], msgTime,mvcArgsArray, null);
	}

	public static void dsa_poll_ok(String p,int p2) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2};
		MessageFacility.log(MSG_mvc_dsa_poll_ok, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.information, facilityName,  dsa_poll_ok_text, messages[3], msgTime,mvcArgsArray, null);
	}

	public static void dsa_poll_failed(String p,int p2) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2};
		MessageFacility.log(MSG_mvc_dsa_poll_failed, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.warning, facilityName, dsa_poll_failed_text, messages[4], msgTime,mvcArgsArray, null);
	}

	/**
	 * Takes the same arguments as dsa_poll_failed but uses its own id, template and table entry,
	 * so a timeout stays distinguishable from a failure to contact.
	 */
	public static void dsa_poll_timeout(String p,int p2) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2};
		MessageFacility.log(MSG_mvc_dsa_poll_timeout, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.warning, facilityName,  dsa_poll_timeout_text, messages[5], msgTime,mvcArgsArray, null);
	}

	/**
	 * Error-level; the five arguments line up with %1 to %5 of supplier_agreement_error_text, and
	 * the fifth is the time text placed after "at".
	 */
	public static void supplier_agreement_error(String p,String p2,String p3,String p4,String p5) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3,""+p4,""+p5};
		MessageFacility.log(MSG_mvc_supplier_agreement_error, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.error, facilityName,  supplier_agreement_error_text, messages[6], msgTime,mvcArgsArray, null);
	}

	public static void consumer_agreement_error(String p,String p2,String p3,String p4,String p5) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3,""+p4,""+p5};
		MessageFacility.log(MSG_mvc_consumer_agreement_error, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.error, facilityName,  consumer_agreement_error_text, messages[7], msgTime,mvcArgsArray, null);
	}

	/**
	 * Information-level; four arguments fill %1 to %4, and the last is the update time text.
	 */
	public static void supplier_last_updated(String p,String p2,String p3,String p4) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3,""+p4};
		MessageFacility.log(MSG_mvc_supplier_last_updated, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.information, facilityName, supplier_last_updated_text, messages[8], msgTime,mvcArgsArray, null);
	}

	public static void consumer_last_updated(String p,String p2,String p3,String p4) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3,""+p4};
		MessageFacility.log(MSG_mvc_consumer_last_updated, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.information, facilityName, consumer_last_updated_text, messages[9], msgTime,mvcArgsArray, null);
	}

	/**
	 * Warning-level and takes one argument fewer than supplier_last_updated, because its template
	 * has no time placeholder.
	 */
	public static void supplier_never_updated(String p,String p2,String p3) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3};
		MessageFacility.log(MSG_mvc_supplier_never_updated, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.warning, facilityName, supplier_never_updated_text, messages[10], msgTime,mvcArgsArray, null);
	}

	public static void consumer_never_updated(String p,String p2,String p3) {
		Date msgTime = new Date();
		String mvcArgsArray[] = { ""+p,""+p2,""+p3};
		MessageFacility.log(MSG_mvc_consumer_never_updated, mvcArgsArray);
		BriritixLogger.callListeners(MSGlevel.warning, facilityName, consumer_never_updated_text, messages[11], msgTime,mvcArgsArray, null);
	}


	/**
	 * Each id is used in three places: its logging method, its _isLoggable method and its entry in
	 * messages, so changing one value changes all three.
	 */
	public final static int MSG_mvc_dsa_bind_ok = 1346371585; 
	public final static int MSG_mvc_dsa_bind_fail = -2143289342;
	public final static int MSG_mvc_dsa_poll_starting = 1346371587;
	public final static int MSG_mvc_dsa_poll_ok = 1346371588;
	public final static int MSG_mvc_dsa_poll_failed = -2143289339;
	public final static int MSG_mvc_dsa_poll_timeout = -2143289338;
	public final static int MSG_mvc_supplier_agreement_error = -1069547513;
	public final static int MSG_mvc_consumer_agreement_error = -1069547512;
	public final static int MSG_mvc_supplier_last_updated = 1346371593;
	public final static int MSG_mvc_consumer_last_updated = 1346371594;
	public final static int MSG_mvc_supplier_never_updated = -2143289333;
	public final static int MSG_mvc_consumer_never_updated = -2143289332;

	/**
	 * Passed as the facility argument on every callListeners call in this class.
	 */
	public static final String facilityName = "mvc";

	// These are +ve numbers
	protected static final String dsa_bind_ok_text = 
		"%2 bind to %1 succeeded"; 

	// These are -ve numbers
	protected static final String dsa_bind_fail_text = 
		"%2 bind to %1 failed with %3";

	// These are +ve numbers
	protected static final String dsa_poll_starting_text = 
		"polling %1 (ref:#%2)"; 
	protected static final String dsa_poll_ok_text = 
		"%1 (ref:#%2)";

	// These are -ve numbers
	protected static final String dsa_poll_failed_text = 
		"unable to contact %1 (ref:#%2)";
	protected static final String dsa_poll_timeout_text = 
		"no response from %1 (ref:#%2)";
	// ditto
	protected static final String supplier_agreement_error_text = 
			"Agreement \"%1\" supplied by \"%2\" to \"%3\" has outstanding error \"%4\" at %5";
	protected static final String consumer_agreement_error_text = 
			"Agreement \"%1\" consumed by \"%2\" from \"%3\" has outstanding error \"%4\" at %5";
	// And these are +ve numbers
	protected static final String supplier_last_updated_text = 				
			"Agreement \"%1\" supplied by \"%2\" to \"%3\" was last updated at %4";
	protected static final String consumer_last_updated_text = 
			"Agreement \"%1\" consumed by \"%2\" from \"%3\" was last updated at %4";
	// These are -ve numbers
	protected static final String supplier_never_updated_text = 
			"Agreement \"%1\" supplied by \"%2\" to \"%3\" has never been updated";
	protected static final String consumer_never_updated_text = 
			"Agreement \"%1\" consumed by \"%2\" from \"%3\" has never been updated";

	/**
	 * Holds a name, id and 1-based ordinal for each message. The logging methods index this array
	 * by position, so entry i carries ordinal i+1. Inserting or reordering entries would hand
	 * listeners the wrong entry unless every messages[n] reference is updated.
	 */
	static MsgIdTableElement messages[] = { 
		 new MsgIdTableElement("dsa_bind_ok", MSG_mvc_dsa_bind_ok,1)
		,new MsgIdTableElement("dsa_bind_fail", MSG_mvc_dsa_bind_fail,2)
		,new MsgIdTableElement("dsa_poll_starting", MSG_mvc_dsa_poll_starting,3)
		,new MsgIdTableElement("dsa_poll_ok", MSG_mvc_dsa_poll_ok,4)
		,new MsgIdTableElement("dsa_poll_failed", MSG_mvc_dsa_poll_failed,5)
		,new MsgIdTableElement("dsa_poll_timeout", MSG_mvc_dsa_poll_timeout,6)
		,new MsgIdTableElement("supplier_agreement_error", MSG_mvc_supplier_agreement_error,7)
		,new MsgIdTableElement("consumer_agreement_error", MSG_mvc_consumer_agreement_error,8)
		,new MsgIdTableElement("supplier_last_updated", MSG_mvc_supplier_last_updated,9)
		,new MsgIdTableElement("consumer_last_updated", MSG_mvc_consumer_last_updated,10)
		,new MsgIdTableElement("supplier_never_updated", MSG_mvc_supplier_never_updated,11)
		,new MsgIdTableElement("consumer_never_updated", MSG_mvc_consumer_never_updated,12)
	};

	/**
	 * True when MessageFacility is logging this id or any listener is registered for information
	 * level. dsa_bind_ok itself does no such check, so a caller can test this first and skip
	 * building arguments when it is false.
	 */
	public static boolean dsa_bind_ok_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_dsa_bind_ok) || BriritixLogger.hasListeners(MSGlevel.information);
	}
	public static boolean dsa_bind_fail_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_dsa_bind_fail) || BriritixLogger.hasListeners(MSGlevel.warning);
	}
	public static boolean dsa_poll_starting_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_dsa_poll_starting) || BriritixLogger.hasListeners(MSGlevel.information);
	}
	public static boolean dsa_poll_ok_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_dsa_poll_ok) || BriritixLogger.hasListeners(MSGlevel.information);
	}
	public static boolean dsa_poll_failed_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_dsa_poll_failed) || BriritixLogger.hasListeners(MSGlevel.warning);
	}
	public static boolean dsa_poll_timeout_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_dsa_poll_timeout) || BriritixLogger.hasListeners(MSGlevel.warning);
	}
	/**
	 * Error-level messages test listeners at MSGlevel.error, the same level their logging methods
	 * send.
	 */
	public static boolean supplier_agreement_error_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_supplier_agreement_error) || BriritixLogger.hasListeners(MSGlevel.error);
	}
	public static boolean consumer_agreement_error_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_consumer_agreement_error) || BriritixLogger.hasListeners(MSGlevel.error);
	}
	public static boolean supplier_last_updated_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_supplier_last_updated) || BriritixLogger.hasListeners(MSGlevel.information);
	}
	public static boolean consumer_last_updated_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_consumer_last_updated) || BriritixLogger.hasListeners(MSGlevel.information);
	}
	public static boolean supplier_never_updated_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_supplier_never_updated) || BriritixLogger.hasListeners(MSGlevel.warning);
	}
	/**
	 * The level tested here must stay equal to the one consumer_never_updated passes to
	 * callListeners, or the check and the send would disagree.
	 */
	public static boolean consumer_never_updated_isLoggable() {
		return MessageFacility.isLogging(MSG_mvc_consumer_never_updated) || BriritixLogger.hasListeners(MSGlevel.warning);
	}

}
