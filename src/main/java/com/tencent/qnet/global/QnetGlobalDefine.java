/*
 * Message kinds; MainActivity's handler compares a message's arg1 with their ordinal.
 */
package com.tencent.qnet.global;

public class QnetGlobalDefine {

	public enum QnetMessageType {
		MS_NET_PROPOSAL_LOADED
	}
}
