/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/** A signed-in user; FirebaseAuth's stand-in never has one. */
public abstract class FirebaseUser {
    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
