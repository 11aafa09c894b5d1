/*
 * Reports a result either as a key string or as an error string.
 */
package com.zentaza.uc.Callbacks;

public interface RegisterGCMCallback {

	public void done(String key);

	public void error(String error);

}
