/*
 * Reduces several predictions to one, either by counting votes through Histogram or by summing
 * normalized weights for each distinct predicted value. The constructor checks up front that every
 * prediction carries a weight when weighted mode is requested. SimpleWeightedVote refuses to run
 * in unweighted mode, so callers choose the mode at construction.
 */
package es.ua.dlsi.im.pr;

import es.ua.dlsi.im.statistics.Histogram;

import java.util.Hashtable;
import java.util.Map;

public class PredictionCombiner {

    Prediction[] m_predictions;
    boolean weightedPredictions;

    public PredictionCombiner(Prediction[] predictions, boolean weightedPredictions) throws Exception {
        m_predictions = predictions;
        this.weightedPredictions = weightedPredictions;
        checkWeights();
    }

    /**
     * Throws on the first prediction without a weight and names its index, so a partly weighted
     * array is rejected as a whole.
     */
    private void checkWeights() throws Exception {
        if (weightedPredictions) {
            for (int i = 0; i < m_predictions.length; i++) {
                if (!m_predictions[i].isWeighted()) {
                    throw new Exception("Prediction " + i + " has no weight!");
                }
            }
        }
    }

    /**
     * Devuelve un nuevo array de predicciones ponderadas con los pesos
     * normalizados (copias de las predicciones originales).
     *
     * @return nuevo array de predicciones ponderadas normalizadas
     * @throws Exception
     */
    private Prediction[] normalizeWeights() throws Exception {
        if (!weightedPredictions) {
            throw new Exception("Can't normalize unweighted predictions!");
        }

        Prediction[] normalizedPred = m_predictions.clone();

        double sum = 0;
        for (int i = 0; i < normalizedPred.length; i++) {
            // The array clone alone would share elements, so each prediction is cloned too. The
            // caller's weights are then left unchanged when divided below.
            normalizedPred[i] = (Prediction) normalizedPred[i].clone();
            sum += normalizedPred[i].m_weight;
        }

        // Each weight becomes its share of the total. For example, weights 1, 1 and 2 sum to 4 and
        // become 0.25, 0.25 and 0.5.
        for (int i = 0; i < normalizedPred.length; i++) {
            normalizedPred[i].m_weight = normalizedPred[i].m_weight / sum;
        }

        return normalizedPred;
    }

    /**
     * Plurality Voting.
     *
     * @return el elemento ms votado
     */
    public Prediction PluralityVote() {
        // Each prediction is added once, so the winner is whatever Histogram.getMaxElement picks
        // among the counted values.
        Histogram histogram = new Histogram();
        for (int i = 0; i < m_predictions.length; i++) {
            histogram.addElement(m_predictions[i]);
        }

        return (Prediction) histogram.getMaxElement();
    }

    /**
     * Ponderacin simple simple: weighted majority voting.
     *
     * @return la mejor prediccin ponderada
     */
    public Prediction SimpleWeightedVote() throws Exception {
        Prediction[] normalizedPred = normalizeWeights();
        Hashtable<Prediction, Double> map = new Hashtable<Prediction, Double>();

        for (int i = 0; i < normalizedPred.length; i++) {
            // Para cada prediccin
            Object val = map.get(normalizedPred[i]);
            if (val == null) {
                Double objW = new Double(normalizedPred[i].m_weight);
                map.put(normalizedPred[i], objW);
            } else {
                // Actualizar la ponderacin con la nueva
                Double objW = new Double(((Double) val).doubleValue() + normalizedPred[i].m_weight);
                map.put(normalizedPred[i], objW);
            }
        }
        // Coger la que se quede a mayor
        double greatest = -1.0;
        Object maxkey = null;
        for (Map.Entry<Prediction, Double> entry : map.entrySet()) {
            double w = entry.getValue().doubleValue();
            if (w > greatest) {
                greatest = w;
                maxkey = entry.getKey();
            }
        }

        return (Prediction) maxkey;
    }
}
