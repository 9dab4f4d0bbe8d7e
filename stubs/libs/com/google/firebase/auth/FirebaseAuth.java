/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/** Sign-in is a service that is not rebuilt here: every sign-in is refused and no user is ever current. */
public class FirebaseAuth {
    private FirebaseAuth() { }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return new FirebaseAuth();
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.forException(new Exception("sign-in is not available"));
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() { }
}
