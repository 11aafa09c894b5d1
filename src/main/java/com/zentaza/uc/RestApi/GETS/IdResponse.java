/*
 * Holds one string _id that Gson fills from a JSON response.
 */
package com.zentaza.uc.RestApi.GETS;

public class IdResponse {

    public static class Id {
        public String _id;

        public String get_id() {
            return _id;
        }
    }
}
