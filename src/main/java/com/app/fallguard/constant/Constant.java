package com.app.fallguard.constant;

/**
 * Backendless connection settings: application ID, API key and server base URL (the system
 * property backendless.url overrides the URL).
 */
public class Constant {
	public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
	public static final String API_KEY = "YOUR_API_KEY";
	public static final String SERVER_URL = System.getProperty("backendless.url", "https://api.backendless.com");
}
