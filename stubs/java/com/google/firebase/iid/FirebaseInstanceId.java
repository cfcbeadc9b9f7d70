package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * Stand-in for the Firebase instance-ID client (stub, not Firebase). Firebase Messaging is not
 * served by the registries here, and the real client could only ask Google's token server, which
 * no machine here reaches. This one makes the instance's token itself: random, made once per
 * process, the same for every later call.
 */
public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized String getToken() {
		// Never null in this stub, unlike Firebase, which returns null until fetched.
		if (this.token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				builder.append(String.format("%02x", b & 0xff));
			}
			this.token = builder.toString();
		}
		return this.token;
	}
}
