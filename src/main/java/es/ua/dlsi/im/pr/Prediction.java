/*
 * Holds a predicted value and an optional weight. The one-argument constructor marks the
 * prediction as unweighted with weight -1, which isWeighted detects. Equality and hashing look
 * only at the predicted value, so predictions with equal values but different weights count as one
 * key when PredictionCombiner groups them.
 */
package es.ua.dlsi.im.pr;

/**
 * Resultado obtenido tras una operacin de Kernel (Predictor).
 *
 */
public class Prediction implements Cloneable {

    double m_prediction;
    double m_weight;

    /**
     * Prediccin sin ponderar.
     *
     * @param regularidad
     */
    public Prediction(double regularidad) {
        m_prediction = regularidad;
        // -1 is the unweighted marker. isWeighted accepts any weight of 0 or more, so a weight of
        // 0 still counts as weighted.
        m_weight = -1;
    }

    public Prediction(double regularidad, double weight) {
        m_prediction = regularidad;
        m_weight = weight;
    }

    /**
     * Discriminante obtenido como clculo del Kernel.
     *
     * @return regularity.
     */
    public double getPrediction() {
        return m_prediction;
    }

    public double getWeight() {
        return m_weight;
    }

    public boolean isWeighted() {
        return m_weight >= 0.0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Prediction)) {
            System.err.println("The other object is not a Prediction in equals");
            return false;
        }

        Prediction o = (Prediction) obj;
        return m_prediction == o.m_prediction;
    }

    /**
     * Truncating to int keeps hashing consistent with equals. For example, 2.7 and 2.7 both hash
     * to 2, while 2.3 also hashes to 2 but stays unequal.
     */
    public int hashCode() {
        return (int) m_prediction;
    }

    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            System.err.println("Prediction can't clone");
        }
        return o;
    }

    public String toString() {
        return "[ " + m_prediction + ", " + m_weight + " ]";
    }

}
