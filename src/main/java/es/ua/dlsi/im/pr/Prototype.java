/*
 * Base record for a labelled example: a class name, a prototype name, and a flag that separates
 * the main prototype of a class from its variants. Corpus uses that flag to choose the first
 * member of each training pair.
 */
package es.ua.dlsi.im.pr;

public class Prototype {

    private String className = null;
    private String prototypeName = null;
    private boolean isMainPrototype = false; /* true | false  (prototipo/variante) */

    public final String getClassName() {
        return className;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final String getPrototypeName() {
        return prototypeName;
    }

    public final void setPrototypeName(String prototypeName) {
        this.prototypeName = prototypeName;
    }

    public boolean equals(Object obj) {
        System.err.println("#Using the equals of Prototype instead of the descendant classes");

        if (!(obj instanceof Prototype)) {
            System.err.println("The other object is not a Prototype in equals");
            return false;
        }

        Prototype o = (Prototype) obj;
        // Compares toString output. This class does not override toString, so unless a subclass
        // does, Object's text, which includes the hash code, decides equality.
        return toString().equals(o.toString());
    }

    public final boolean isMainPrototype() {
        return isMainPrototype;
    }

    public final void setMainPrototype(boolean b) {
        isMainPrototype = b;
    }

}
