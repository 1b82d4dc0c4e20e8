package es.ua.dlsi.im.io;

/**
 * An exception that may be thrown when importing a song.
 */
public class ImportException extends Exception {

    /**
     * Builds a ImportException from another exception.
     * @param ex the exception
     */
    public ImportException(Exception ex) {
        super(ex);
    }
    
     /**
     * Builds a ImportException from a string.
     * @param ms the error message
     */
    public ImportException(String ms) {
        super(ms);
    }
}
