// Stand-in for the ad service's AdRequest, which can't be had here: it takes what the app sets on
// it, and with no ad service behind it, nothing uses it.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * The device is dropped here; the ad SDK keeps it so that device is served test ads.
	 */
	public void addTestDevice(String device) {
	}

	public void setKeywords(Set<String> keywords) {
	}
}
