package com.zentaza.uc.RestApi.GETS;

import java.util.List;

public class Notifications {
    public List<Notification> notifications;

    /**
     * Every entry is prefixed " - "; empty gives "", null list throws.
     */
    public String toString() {
        String st = "";
        for (int i = 0; i < notifications.size(); i++) {
            st = st + " - " + notifications.get(i).toString();
        }
        return st;
    }
}
