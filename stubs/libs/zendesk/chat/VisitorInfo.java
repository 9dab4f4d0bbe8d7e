/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package zendesk.chat;

/** What the support chat knows of its visitor. */
public class VisitorInfo {
    public final String phoneNumber;
    public final String email;
    public final String name;

    private VisitorInfo(Builder builder) {
        phoneNumber = builder.phoneNumber;
        email = builder.email;
        name = builder.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String phoneNumber;
        private String email;
        private String name;

        public Builder withPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(this);
        }
    }
}
