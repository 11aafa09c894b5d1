/*
 * Models a nested reply in which Me wraps a MeWrapper, and the MeWrapper holds a User and an array
 * of PublicationSource. The User carries its own PublicationSource array as well. The nested
 * classes are inner rather than static, so creating one directly needs an existing Me instance.
 */
package com.zentaza.uc.RestApi.GETS;

public class Me {
    public MeWrapper response;

    public Me(MeWrapper response) {
        this.response = response;
    }

    public class MeWrapper {
        public User user;
        public PublicationSource[] sources;

        public MeWrapper(User user, PublicationSource[] sources) {
            this.user = user;
            this.sources = sources;
        }
    }

    /**
     * User details plus the publication sources linked to that user, kept apart from the sources
     * array in MeWrapper.
     */
    public class User {
        public String _uid;
        public String firstName;
        public String lastName;
        public String publicId;
        public String profilePicture;
        public String email;
        public PublicationSource[] publicationSources;

        public User(
                String _uid,
                String firstName,
                String lastName,
                String publicId,
                String profilePicture,
                String email,
                PublicationSource[] publicationSources) {

            this._uid = _uid;
            this.firstName = firstName;
            this.lastName = lastName;
            this.publicId = publicId;
            this.profilePicture = profilePicture;
            this.email = email;
            this.publicationSources = publicationSources;
        }
    }

    /**
     * One source reference: its own _id, the companyId it belongs to, a mainSource flag and a
     * color.
     */
    public class PublicationSource {
        public String _id;
        public String companyId;
        public boolean mainSource;
        public String color;

        public PublicationSource(String _id, String companyId, boolean mainSource, String color) {
            this._id = _id;
            this.companyId = companyId;
            this.mainSource = mainSource;
            this.color = color;
        }


    }
}
