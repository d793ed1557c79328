/*
 * Callback for a call's outcome: body bytes on success or an exception on failure; the no-argument
 * onSuccess does nothing.
 */
package com.elterel.packageview.qiniu.auth;

public abstract class CallRet {
	public abstract void onSuccess(byte[] body);
	
	public abstract void onFailure(Exception ex);
	
	public void onSuccess() {};
}
