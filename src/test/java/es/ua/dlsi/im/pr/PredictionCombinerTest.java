/*
 * Combining the predictions of several classifiers by plurality and by weighted vote.
 */
package es.ua.dlsi.im.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A two-argument Prediction pairs a value with a weight; the one-argument form carries no weight.
 */
public class PredictionCombinerTest {

    @Test
    public void votesForAPrediction() throws Exception {
        Prediction[] predictions = {new Prediction(1, 6), new Prediction(2, 3), new Prediction(2, 2)};
        // two votes for 2, but 1 carries more weight (6 of 11)
        assertEquals(2.0, new PredictionCombiner(predictions, false).PluralityVote().getPrediction(), 0);
        // Value 1 weighs 6 and value 2 weighs 3 + 2 = 5, so the weighted vote picks 1 while
        // plurality picks 2.
        assertEquals(1.0, new PredictionCombiner(predictions, true).SimpleWeightedVote().getPrediction(), 0);

        try {
            // Weights are checked when the combiner is built for a weighted vote; the message
            // names index 1, the unweighted prediction.
            new PredictionCombiner(new Prediction[]{new Prediction(1, 1), new Prediction(2)}, true);
            fail("a weighted vote over an unweighted prediction");
        } catch (Exception expected) {
            assertEquals("Prediction 1 has no weight!", expected.getMessage());
        }
        try {
            // A combiner built without weights refuses a weighted vote.
            new PredictionCombiner(predictions, false).SimpleWeightedVote();
            fail("weighted vote without weights");
        } catch (Exception expected) {
        }
    }
}
