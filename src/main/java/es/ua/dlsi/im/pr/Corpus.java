package es.ua.dlsi.im.pr;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 *
 * Conjunto de prototipos divididos en clases
 *
 */
public class Corpus {

    private Prototype[][] prototypes;
    private Prototype[] mergedPrototypes;

    private TreeSet[] folds = null;
    private boolean usingSongsForCrossValidation;

    /**
     * Constructor del corpus de prototipos. Una clase son todos los ejemplos de
     * una cancin.
     *
     * @param allPrototypes Por cada posicin del vector hay un objeto que tiene
     * una matriz con los prototipos de una misma clase. Tanto el prototipo
     * principal como el resto de variantes se encuentran en esa segunda matriz.
     */
    public Corpus(Prototype[][] allPrototypes) {
        prototypes = allPrototypes;

        // Mezclar todos los prototipos (de todas las clases) en un nico vector
        int numPrototypes = 0;
        for (int i = 0; i < prototypes.length; i++) {
            Prototype[] prototypesForClass = prototypes[i];
            numPrototypes += prototypesForClass.length;
        }

        mergedPrototypes = new Prototype[numPrototypes];
        int indexForMerged = 0;
        for (int i = 0; i < prototypes.length; i++) {
            Prototype[] prototypesForClass = prototypes[i];
            for (int j = 0; j < prototypesForClass.length; j++) {
                mergedPrototypes[indexForMerged] = prototypesForClass[j];
                indexForMerged++;
            }
        }
    }

    public int getNumClasses() {
        return prototypes.length;
    }

    /**
     * Devuelve un vector con las parejas de prototipos como padre e hijo.
     *
     * @param testsIndexs Indices (de clase o de prototipo) que se reservan
     * para test y se excluyen.
     * @return Parejas de los prototipos existentes fuera de los indices
     * indicados.
     * @throws Exception
     */
    public Vector getPairsCorpus(Set testsIndexs) throws Exception {
        Vector pairs = new Vector();

        if (usingSongsForCrossValidation) {
            // Crear prototipos a nivel de cancin
            for (int i = 0; i < prototypes.length; i++) {
                if (!testsIndexs.contains(new Integer(i))) {
                    // Crear una hebra de entrenamiento para cada prototipo
                    for (int j = 0; j < prototypes[i].length; j++) {
                        if (prototypes[i][j].isMainPrototype()) {
                            for (int k = 0; k < prototypes[i].length; k++) {
                                pairs.add(new PrototypePair(prototypes[i][j], prototypes[i][k]));
                            }
                        }
                    }
                }
            } 
        } else {
            // Crear parejas de prototipos a nivel de prototipo
            for (int i = 0; i < mergedPrototypes.length; i++) {
                if (!testsIndexs.contains(new Integer(i))) {
                    if (mergedPrototypes[i].isMainPrototype()) {
                        for (int j = 0; j < mergedPrototypes.length; j++) {
                            // Unir con todos los prototipos secundarios de la misma clase
                            if ((mergedPrototypes[i].getClassName().equals(mergedPrototypes[j].getClassName()))
                                    && (!mergedPrototypes[i].getPrototypeName().equals(mergedPrototypes[j].getPrototypeName()))
                                    && !testsIndexs.contains(new Integer(j))) {
                                pairs.add(new PrototypePair(mergedPrototypes[i], mergedPrototypes[j]));
                            }
                        }
                    }
                }
            }
        }
        return pairs;
    }

    /**
     * Devuelve el corpus completo.
     *
     * @return
     * @throws Exception
     */
    public Vector getTrainCorpus() throws Exception {
        return getPairsCorpus(new TreeSet());
    }

    public Vector getTrainCorpus(int testIndex) throws Exception {
        if (folds == null) {
            throw new Exception("First call initCrossValidation");
        }
        Vector v = getPairsCorpus(folds[testIndex]);
        System.out.println("# Training with " + v.size() + " pairs");
        if (v.size() == 0) {
            throw new Exception("The corpus size for train in fold #" + testIndex + " is 0");
        }
        return v;
    }

    /**
     * Obtenemos una lista de prototipos dado el ndice de un test concreto.
     *
     * @param index Test que queremos generar
     * @return Conjunto con todos los prototipos de las clases a testear
     */
    public Vector getTestCorpus(int index) throws Exception {
        if (folds == null) {
            throw new Exception("First call initCrossValidation");
        }
        Vector prototypesToTest = new Vector();
        if (usingSongsForCrossValidation) {
            for (Iterator it = folds[index].iterator(); it.hasNext();) {
                Integer i = (Integer) it.next();
                for (int j = 0; j < prototypes[i.intValue()].length; j++) {
                    prototypesToTest.add(prototypes[i.intValue()][j]);
                };
            }
        } else {
            for (Iterator it = folds[index].iterator(); it.hasNext();) {
                Integer i = (Integer) it.next();
                prototypesToTest.add(mergedPrototypes[i.intValue()]);
            }

        }
        System.out.println("# Testing with " + prototypesToTest.size() + " prototypes");
        return prototypesToTest;
    }

    /**
     * Consultar todos los prototipos del Corpus.
     *
     * @return conjunto de prototipos
     */
    public Vector getPrototypes() {
        Vector toret = new Vector();
        for (int i = 0; i < mergedPrototypes.length; i++) {
            toret.add(mergedPrototypes[i]);
        }
        return toret;
    }

    /**
     * Iniciar un proceso de validacin cruzada.
     *
     * @param numFolds Nmero de pliegues
     * @param usingSongsForCrossValidation Si cada pliegue incluir una
     * (cancin) o varias (prototipo) documentos con un mismo nombre
     * (5-fold)/(todos folds)/(un 10% cada fold).
     * @throws Exception
     */
    public void initCrossValidation(int numFolds, boolean usingSongsForCrossValidation) throws Exception {
        this.usingSongsForCrossValidation = usingSongsForCrossValidation;
        System.out.println("##Using songs for folds?" + usingSongsForCrossValidation);

        folds = new TreeSet[numFolds];

        for (int i = 0; i < numFolds; i++) {
            folds[i] = new TreeSet();
        }

        if (usingSongsForCrossValidation) {
            // Recorrer una cancin en cada fold hasta terminar todas las canciones
            int numClases = getNumClasses();
            if (numClases % numFolds == 0) {
                int numSongsPerFold = numClases / numFolds;
                for (int i = 0; i < numFolds; i++) {
                    for (int j = 0; j < numSongsPerFold; j++) {
                        folds[i].add(new Integer(i * numSongsPerFold + j));
                    }
                }
            } else {
                for (int i = 0; i < numClases; i++) {
                    int foldToUse = i % numFolds;

                    folds[foldToUse].add(new Integer(i));
                }
            }
            System.out.println("#Number of folds: " + numFolds);
            for (int i = 0; i < numFolds; i++) {
                System.out.println("#\tSize #" + i + "=" + folds[i].size());
                if (folds[i].size() == 0) {
                    throw new Exception("A fold has 0 size");
                }
            }

        } else {
            // Recorrer un prototipo en cada fold hasta terminar todos los prototipos
            int numPrototypes = getNumPrototypes();
            int foldToUse = 0;
            for (int i = 0; i < numPrototypes; i++) {
                folds[foldToUse].add(new Integer(i));
                foldToUse = (foldToUse + 1) % numFolds;
            }
            System.out.println("#Number of folds: " + numFolds);
            for (int i = 0; i < numFolds; i++) {
                System.out.println("#\tSize #" + i + "=" + folds[i].size());
                if (folds[i].size() == 0) {
                    throw new Exception("A fold has 0 size");
                }
            }

        }
    }

    /**
     * Obtiene el nmero de prototipos totales.
     *
     * @return Nmero de prototipos totales en el corpus.
     */
    private int getNumPrototypes() {
        return mergedPrototypes.length;
    }

}
