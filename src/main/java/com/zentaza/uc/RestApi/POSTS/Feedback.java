/*
 * Request body with a sender name, subject and feedback text, all in package-private fields.
 */
package com.zentaza.uc.RestApi.POSTS;

public class Feedback {
    String name;
    String subject;
    String feedback;

    public Feedback(String name, String subject, String feedback) {
        this.name = name;
        this.subject = subject;
        this.feedback = feedback;
    }
}
