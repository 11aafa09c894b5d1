/*
 * Lets AcceptDialog report which of its two buttons was pressed.
 */
package com.zentaza.uc.Callbacks;

public interface AcceptCallback {

	public void ok();

	public void cancel();

}
