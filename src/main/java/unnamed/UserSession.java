/*
 * Whether a user is signed in; UserSessionImpl answers by checking for a stored token.
 */
package unnamed;

public interface UserSession {
    boolean isSignedIn();
}
