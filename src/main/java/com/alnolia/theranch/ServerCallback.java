/*
 * Receives the outcome of an asynchronous ServerCom call: a response string or an error message.
 */
package com.alnolia.theranch;

public interface ServerCallback {
	public void onSuccess(String result);
	public void onError(String err);
}
