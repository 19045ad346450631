/*
 * Checks that a message sent through MVCMsg reaches a listener registered at the information
 * level, with its arguments filled into the text.
 */
package com.briritix.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.briritix.logging.BriritixLogRecord.MSGlevel;

public class MVCMsgTest {
	@Test
	public void messageReachesListenerWithTextFilledInCatalogueOrder() {
		List<String> seen = new ArrayList<String>();
		BriritixLogger.Listener l = (level, facility, text, msg, time, args, t) -> seen.add(level + " " + text);
		BriritixLogger.addListener(MSGlevel.information, l);
		try {
			MVCMsg.dsa_bind_ok("dsaA", "userB");
		} finally {
			BriritixLogger.removeListener(l);
		}
		// The text places the arguments in its own order, not the call's: dsaA is passed first,
		// yet userB leads.
		assertEquals(List.of("information userB bind to dsaA succeeded"), seen);
	}
}
