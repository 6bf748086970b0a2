package com.lornevo.viewer;

/**
 * Told the answer to one permission request: 200 granted, 423 denied.
 */
public abstract class PermissionResultListener {

	/**
	 * SystemManager keys the answer on the code passed to requestPermission, not on these fields.
	 */
	public final String permission;
	public final int requestCode;

	public PermissionResultListener(String permission, int requestCode) {
		this.permission = permission;
		this.requestCode = requestCode;
	}

	public abstract void onPermissionResult(int result);
}
