/*
 * Wraps a list of Publication objects and joins their descriptions into one string.
 */
package com.zentaza.uc.RestApi.GETS;

import java.util.List;

public class Publications {
    public List<Publication> publications;

    /**
     * Prefixes each entry with " - "; an empty list gives "", and publications must be non-null.
     */
    public String toString() {
        String st = "";
        for (int i = 0; i < publications.size(); i++) {
            st = st + " - " + publications.get(i).toString();
        }
        return st;
    }
}
