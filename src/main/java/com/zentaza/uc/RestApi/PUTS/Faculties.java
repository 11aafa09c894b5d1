/*
 * Request body sending sources as one string, unlike the list held by the GETS Faculties.
 */
package com.zentaza.uc.RestApi.PUTS;

public class Faculties {

    public String sources;

    public Faculties(String sources) {
        this.sources = sources;
    }

}
