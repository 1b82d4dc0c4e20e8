package es.ua.dlsi.im;

public class NoKeyChangeException extends Exception {
    
    /**
     * Creates a new instance of <code>NoKeyChangeException</code> without detail message.
     */
    public NoKeyChangeException() {
    }
    
    
    /**
     * Constructs an instance of <code>NoKeyChangeException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NoKeyChangeException(String msg) {
        super(msg);
    }
    
    public NoKeyChangeException(Throwable t) {
        super(t);
    }
    
    public NoKeyChangeException(String message, Throwable t) {
        super(message, t);
    }
}
