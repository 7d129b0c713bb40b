/*
 * Throws ClassCastException for any non-null value, and returns quietly for null.
 */
package app.catalog;

public abstract class NullCheck {
    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
}
