/*
 * Stand-in for JDK 8's JSSE provider class, absent from JDK 17. It is named SunJSSE, so
 * Security.addProvider(new Provider()) finds that name installed and leaves the JDK's own
 * SunJSSE serving TLS.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "17", "Stand-in for the JDK 8 JSSE provider class");
	}
}
