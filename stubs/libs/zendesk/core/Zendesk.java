/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package zendesk.core;

/** The support service is not reached here: the identity given is kept. */
public enum Zendesk {
    INSTANCE;

    private Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
