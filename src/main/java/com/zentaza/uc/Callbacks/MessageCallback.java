/*
 * A single action that MessageDialog runs when one of its buttons is pressed.
 */
package com.zentaza.uc.Callbacks;

public interface MessageCallback {

	public void ok();

}
