/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package zendesk.chat;

/** The chat's providers. */
public class Providers {
    private final ProfileProvider profileProvider = new ProfileProvider();

    public ProfileProvider profileProvider() {
        return profileProvider;
    }
}
