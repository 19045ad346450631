// Stand-in for the maker's absent logging library: one row of a message catalogue table.
package com.briritix.logging;

public final class MsgIdTableElement {
	private final String name;
	private final int msgId;
	private final int number;

	/** name: the message's symbolic name; msgId: its id; number: its 1-based position in the table. */
	public MsgIdTableElement(String name, int msgId, int number) {
		this.name = name;
		this.msgId = msgId;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public int getMsgId() {
		return msgId;
	}

	@Override
	public String toString() {
		return name + " (" + number + ", 0x" + Integer.toHexString(msgId) + ")";
	}
}
