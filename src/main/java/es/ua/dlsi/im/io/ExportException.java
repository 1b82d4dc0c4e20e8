package es.ua.dlsi.im.io;

/**
 * An exception that may be thrown when exporting a song to other formats.
 */
public class ExportException extends Exception {

    /**
     * Builds an ExportException from another exception.
     * @param ex the exception
     */
    public ExportException(Exception ex) {
        super(ex);
    }
    
     /**
     * Builds an ExportException from a string.
     * @param ms the error message
     */
    public ExportException(String ms) {
        super(ms);
    }
    
    
}
