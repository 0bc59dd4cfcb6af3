/*
 * Answers push questions from the shared configuration: whether the preference turns push on, and
 * whether the current network allows it.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.platform.environment.Configurations;

public class Pushability {
	public static boolean isPushable() {
		return Configurations.getInstance().getPreferences().isPushEnabled();
	}

	public static boolean canUsePush() {
		if (!Configurations.getInstance().isNetworkAvailable())
			return false;

		// A mobile connection allows push, and so does any other connection while push is not
		// restricted.
		if (Configurations.getInstance().isMobileConnected()
				|| !Configurations.getInstance().getPreferences().isPushRestricted()) {
			return true;
		}

		return false;
	}
}
