/*
 * Wraps a list of Comment objects and joins their descriptions into one string.
 */
package com.zentaza.uc.RestApi.GETS;

import java.util.List;

public class Comments {
    public List<Comment> comments;

    /**
     * Prefixes each entry with " - "; an empty list gives "", and comments must be non-null.
     */
    public String toString() {
        String st = "";
        for (int i = 0; i < comments.size(); i++) {
            st = st + " - " + comments.get(i).toString();
        }
        return st;
    }
}
