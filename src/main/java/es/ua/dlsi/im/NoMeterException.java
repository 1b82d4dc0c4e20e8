package es.ua.dlsi.im;

public class NoMeterException extends Exception {
    
    /**
     * Creates a new instance of <code>NoMeterException</code> without detail message.
     */
    public NoMeterException() {
    }
    
    
    /**
     * Constructs an instance of <code>NoMeterException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NoMeterException(String msg) {
        super(msg);
    }
    
    public NoMeterException(Throwable t) {
        super(t);
    }
    
    public NoMeterException(String message, Throwable t) {
        super(message, t);
    }
}
