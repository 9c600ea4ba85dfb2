/*
 * Checked exception for dataset open and read failures, with an optional message.
 */
package app.route;

public final class DatasetException extends Exception {
    public DatasetException() {
    }

    public DatasetException(String s) {
        super(s);
    }
}
