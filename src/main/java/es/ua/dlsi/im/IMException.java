/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package es.ua.dlsi.im;

public class IMException extends Exception {

    public IMException(String string) {
        super(string);
    }

    public IMException(Exception exception) {
        super(exception);
    }
}
