/*
 * Receives, through select, the index of the chosen option.
 */
package com.zentaza.uc.Callbacks;

public interface OptionsCallback {

	public void select(int which);

}
