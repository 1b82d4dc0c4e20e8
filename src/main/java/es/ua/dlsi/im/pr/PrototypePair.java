/*
 * Holds two prototypes, x and y, that are compared as a unit. Corpus builds one for each main
 * prototype and a member of its class, with the main prototype as x.
 */
package es.ua.dlsi.im.pr;

/**
 * Prototipo doble: Poder comparar dos prototipos.
 *
 * Cada ejemplo x e y tiene una etiqueta y y x-y.
 *
 */
public class PrototypePair {

    protected Prototype x;
    protected Prototype y;

    protected PrototypePair() {
    }

    /**
     * The null checks exist only here; the setters and the protected empty constructor assign
     * without them.
     */
    public PrototypePair(Prototype px, Prototype py) throws Exception {
        if (px == null) {
            throw new Exception("The first param is null");
        }

        if (py == null) {
            throw new Exception("The second param is null");
        }

        x = px;
        y = py;
    }

    public final Prototype getX() {
        return x;
    }

    public final void setX(Prototype x) {
        this.x = x;
    }

    public final Prototype getY() {
        return y;
    }

    public final void setY(Prototype y) {
        this.y = y;
    }

    /**
     * Puts each prototype on its own line in angle brackets, wrapped in square brackets, e.g. "[",
     * "<a>", "<b>", "]" over four lines.
     */
    public String toString() {
        // Mostrar prototipos por separado.
        StringBuffer sb = new StringBuffer();

        sb.append('[');
        sb.append('\n');

        sb.append('<');
        sb.append(x.toString());
        sb.append('>');
        sb.append('\n');

        sb.append('<');
        sb.append(y.toString());
        sb.append('>');
        sb.append('\n');

        sb.append(']');

        return sb.toString();
    }
}
