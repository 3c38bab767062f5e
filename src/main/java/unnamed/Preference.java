/*
 * Read-only access to one stored value; MutablePreference adds a setter.
 */
package unnamed;

public interface Preference<T> {
    T get();
}
