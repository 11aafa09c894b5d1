/*
 * Request body wrapping a string array of publication sources, stored as passed.
 */
package com.zentaza.uc.RestApi.POSTS;

public class PublicationSourcesList {

    String[] publicationSources;
    public PublicationSourcesList(String[] publicationSources){
        this.publicationSources = publicationSources;
    }

}
