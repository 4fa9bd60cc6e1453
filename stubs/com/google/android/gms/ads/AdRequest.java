/*
 * Stand-in for Google Mobile Ads, written for this project: not the real library. Only the members
 * the app calls, under the names it calls them by; it loads and shows no ads.
 */
package com.google.android.gms.ads;

/**
 * An ad request.
 */
public class AdRequest {
	/** The emulator's test-device id. */
	public static final String a = "emulator";

	public static class Builder {
		/** Adds a test device; the stand-in asks for no ads, so it keeps none. */
		public Builder b(String testDevice) {
			return this;
		}

		public AdRequest a() {
			// Returns an empty request; the library's carries the builder's settings.
			return new AdRequest();
		}
	}
}
