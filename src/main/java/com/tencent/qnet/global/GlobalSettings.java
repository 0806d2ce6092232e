/*
 * Process-wide mutable settings, read at each use, so MainActivity and tests can repoint the cache
 * folder and server address.
 */
package com.tencent.qnet.global;

public class GlobalSettings {

	public static final String LOG_TAG = "qnet";

	// Folder of the XML cache; MainActivity points it at its files dir.
	public static String CacheDir = ".";

	// Address of the proposal server.
	public static String ProposalServerUrl = "http://localhost:8620/proposal";
}
