/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.google.firebase.auth;

/** The result of a sign-in; the stand-in never produces one. */
public interface AuthResult { }
