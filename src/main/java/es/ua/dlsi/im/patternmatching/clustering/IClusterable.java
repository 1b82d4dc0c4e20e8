package es.ua.dlsi.im.patternmatching.clustering;

/**
 *          Clases que pueden ser agrupadas (usadas por Clustering i kmeans)
 */
public interface IClusterable {

    double distance(IClusterable obj2) throws Exception;

}
