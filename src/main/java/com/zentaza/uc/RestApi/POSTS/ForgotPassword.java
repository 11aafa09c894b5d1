/*
 * Request body with an email and the fixed company alias "uc", plus an inner response type holding
 * a returned token.
 */
package com.zentaza.uc.RestApi.POSTS;

public class ForgotPassword {
    public String email;
    public String companyAlias;

    public ForgotPassword(String email) {
        this.email = email;
        this.companyAlias = "uc";
    }

    public class ForgotPasswordResponse {
        public String token;

        public ForgotPasswordResponse(String token) {
            this.token = token;
        }
    }
}
