package es.ua.dlsi.im.comparison;

/**
 * Exception thrown by file comparison methods
 */
public class FileComparerException extends Exception {
    
    /**
     * Creates a new instance of <code>FileComparerException</code> without detail message.
     */
    public FileComparerException() {
    }
    
    
    /**
     * Constructs an instance of <code>FileComparerException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public FileComparerException(String msg) {
        super(msg);
    }
    
    public FileComparerException(String msg, Throwable t) {
        super(msg, t);
    }
    
    public FileComparerException(Throwable t) {
        super(t);
    }
}
