/*
 * Request body carrying a single uid, fixed by the no-argument constructor.
 */
package com.zentaza.uc.RestApi.POSTS;

public class Admission {
    public String uid;

    public Admission() {
        this.uid = "admissions@university.example";
    }
}
