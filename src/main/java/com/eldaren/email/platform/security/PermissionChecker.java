/*
 * Implements IPermission by passing the application context from UIEnvironmentUtils to a
 * SystemPermissionUtils check, one call per query. It holds no state: the context is fetched and
 * checked again on every call.
 */
package com.eldaren.email.platform.security;

import com.eldaren.email.utils.android.SystemPermissionUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;

public class PermissionChecker implements IPermission{

	@Override
	public boolean isPhoneStatePermitted() {
		return SystemPermissionUtils.isWriteContactsGranted(UIEnvironmentUtils.getContext());
	}

	@Override
	public boolean isContactsPermitted() {
		return SystemPermissionUtils.isReadContactsGranted(UIEnvironmentUtils.getContext());
	}

	@Override
	public boolean isStoragePermitted() {
		return SystemPermissionUtils.isReadCalendarGranted(UIEnvironmentUtils.getContext());
	}

	@Override
	public boolean isAccountPermitted() {
		return SystemPermissionUtils.isWriteCalendarGranted(UIEnvironmentUtils.getContext());
	}
}
