/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package zendesk.chat;

/** Keeps the visitor info given; the chat service itself is not reached here. */
public class ProfileProvider {
    private VisitorInfo visitorInfo;

    public void setVisitorInfo(VisitorInfo visitorInfo, Object callback) {
        this.visitorInfo = visitorInfo;
    }
}
