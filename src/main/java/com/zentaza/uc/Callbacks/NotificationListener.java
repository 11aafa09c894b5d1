/*
 * A single hook, onNewNotification, for reacting to a new notification.
 */
package com.zentaza.uc.Callbacks;

public interface NotificationListener {

	public void onNewNotification();

}
