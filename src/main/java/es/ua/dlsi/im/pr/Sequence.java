package es.ua.dlsi.im.pr;

import java.util.Iterator;
import java.util.Vector;

/**
 * Contiene una secuencia de objetos de cualquier tipo.
 *
 */
public class Sequence extends Prototype {

    protected Vector notes;
    private Object[] elements;

    /**
     * Trabajar con secuencias genricas.
     *
     * @param elements Array de objetos.
     */
    public Sequence(Vector notas, Object[] elements) {
        this.elements = elements;
        this.notes = notas;
    }

    /**
     * Trabajar con secuencias genricas.
     *
     */
    public Sequence(Vector notas, Vector styVector) {
        this.notes = notas;
        this.elements = new Object[styVector.size()];

        int index = 0;
        for (Iterator it = styVector.iterator(); it.hasNext();) {
            this.elements[index] = it.next();
            index++;
        }
    }

    /**
     * Trabajar con secuencias genricas tomando slo las primeras "length"
     * posiciones.
     *
     * @param objects Array de objetos.
     * @param length Tamao mximo de la secuencia.
     */
    public Sequence(Vector notas, Object[] objects, int length) {
        this.notes = notas;
        this.elements = new Object[Math.min(length, objects.length)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = objects[i];
        }
    }

    /**
     * Extraer el elemento i-simo de la secuencia.
     *
     * @param index ndice del elemento a extraer.
     * @return Objeto correspondiente a la posicin.
     */
    public Object get(int index) {
        return elements[index];
    }

    /**
     * Tamao de la secuencia.
     *
     * @return tama√±o del prototipo.
     */
    public int length() {
        return elements.length;
    }

    /**
     * Ver si dos objetos de tipo Secuencia son iguales.
     *
     * @param obj
     * @return booleano
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Sequence)) {
            System.err.println("The other object is not a Sequence in equals");
            return false;
        }

        Sequence o = (Sequence) obj;
        if (elements.length != o.length()) {
            return false;
        }

        for (int i = 0; i < elements.length; i++) {
            if (!elements[i].equals(o.elements[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mostrar por pantalla una cadena.
     *
     * @return cadena en formato texto.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(elements[i].toString());
        }

        return sb.toString();
    }

    public Object[] getObjects() {
        return elements;
    }

    /**
     * Obtener las notas.
     *
     * @return
     */
    public Vector getNotes() {
        return notes;
    }

    public void invert() {
        Object[] inverted = new Object[elements.length];
        for (int i = 0, j = inverted.length - 1; i < inverted.length; i++, j--) {
            inverted[j] = elements[i];
        }

        elements = inverted;

        if (notes != null) {
            Vector newNotes = new Vector();
            for (int i = notes.size() - 1; i >= 0; i--) {
                newNotes.add(notes.get(i));
            }
            notes = newNotes;
        }
    }

    public String[] getStringArray() {
        String[] keys = new String[elements.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = elements[i].toString();
        }

        return keys;
    }
}
