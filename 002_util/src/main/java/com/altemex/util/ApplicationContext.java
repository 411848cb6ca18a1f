/*
 * Context a server publishes; shutdownServer lets another process stop it.
 */
package com.altemex.util;

public interface ApplicationContext {
	void shutdownServer();
}
