/*
 * Edit distances (StringDistance) and the letter-pair similarity of texts (LetterPairSimilarity).
 */
package es.ua.dlsi.im.pr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringDistanceTest {

    @Test
    public void measuresHowFarApartTwoStringsAre() {
        // insertions and deletions cost 1, a substitution 2
        assertEquals(5f, StringDistance.stringDistance("kitten", "sitting"), 0f);
        assertEquals(1f / 3, StringDistance.stringDistance(new String[]{"C", "D", "E"}, new String[]{"C", "E"}), 1e-6f);
        Sequence s1 = new Sequence(null, new Object[]{"C", "D", "E"});
        assertEquals(0f, StringDistance.stringDistance(s1, new Sequence(null, new Object[]{"C", "D", "E"})), 0f);
        assertEquals(1f / 6, StringDistance.stringDistance(s1, new Sequence(null, new Object[]{"C", "E"})), 1e-6f);

        assertEquals(0.8, LetterPairSimilarity.compareStrings("Healed", "sealed"), 1e-9);
        assertEquals(0.4, LetterPairSimilarity.compareStrings("France", "French"), 1e-9);
    }

    @Test
    public void letterPairsAreTakenWordByWord() {
        // the words are split at white space: no pair spans two words, and their order does not matter
        assertEquals(1.0, LetterPairSimilarity.compareStrings("Web Database", "Database Web"), 1e-9);
    }
}
