package es.ua.dlsi.im.patternmatching.clustering;

/**
 *
 *          Punto con nombre asociado a un objeto agrupable
 */
public class Point implements Cloneable {

    private static int m_counter = 0;

    protected String name;
    private IClusterable clusterable;

    public Point(String s, IClusterable clusterable) {
        m_counter++;
        name = s;
        this.clusterable = clusterable;
    }

    public static void resetCounter() {
        m_counter = 0;
    }

    public Point clone() {
        return new Point(name, clusterable);
    }

    /**
     * Mostrar por pantalla
     *
     * @return
     */
    public String toString() {
        return name;
    }

    /**
     * Distancia entre puntos (Clase padre a esta funcin, Clustering e Kmeans)
     *
     * @param p2
     * @return
     * @throws java.lang.Exception
     */
    public double distance(Point p2) throws Exception {
        return clusterable.distance(p2.clusterable);
    }

    public final String getName() {
        return name;
    }

    public int compareTo(Object o) {
        Point p2 = (Point) o;
        return name.compareTo(p2.name);
    }

    public boolean equals(Object o) {
        Point p2 = (Point) o;
        return name.equals(p2.name);
    }
}
