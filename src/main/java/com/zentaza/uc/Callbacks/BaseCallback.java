/*
 * A pair of callbacks: done for completion, cancel for cancellation.
 */
package com.zentaza.uc.Callbacks;

public interface BaseCallback {

	public void done();

	public void cancel();

}
