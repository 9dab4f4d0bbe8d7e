/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package zendesk.chat;

/** The support chat, not reached here. */
public enum Chat {
    INSTANCE;

    private final Providers providers = new Providers();

    public Providers providers() {
        return providers;
    }
}
