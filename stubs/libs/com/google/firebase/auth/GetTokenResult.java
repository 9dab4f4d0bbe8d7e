/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.google.firebase.auth;

/** The ID token of a signed-in user. */
public class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
