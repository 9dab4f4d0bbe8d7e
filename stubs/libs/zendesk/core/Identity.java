/* Stand-in for a library that no registry serves (see README): only the members the app calls. */
package zendesk.core;

/** The identity of the support chat's user. */
public interface Identity { }
