/*
 * Cross-validation folds of a Corpus of prototypes, by class (song) and by prototype.
 */
package es.ua.dlsi.im.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class CorpusTest {

    private static Prototype prototype(String className, String name, boolean main) {
        Prototype p = new Prototype();
        p.setClassName(className);
        p.setPrototypeName(name);
        p.setMainPrototype(main);
        return p;
    }

    private static final Prototype A = prototype("a", "a0", true), A1 = prototype("a", "a1", false),
            B1 = prototype("b", "b1", false), B = prototype("b", "b0", true);

    private static Corpus corpus() {
        return new Corpus(new Prototype[][]{{A, A1}, {B1, B}});
    }

    @Test
    public void splitsTheCorpusIntoFolds() throws Exception {
        Corpus bySong = corpus();
        bySong.initCrossValidation(2, true);
        // fold 0 tests song a and trains on song b: its main prototype paired with each of its prototypes
        Vector test = bySong.getTestCorpus(0);
        assertTrue(test.size() == 2 && test.get(0) == A && test.get(1) == A1);
        Vector train = bySong.getTrainCorpus(0);
        assertEquals(2, train.size());
        for (Object pair : train) {
            assertTrue(((PrototypePair) pair).getX() == B);
        }

        Corpus byPrototype = corpus();
        byPrototype.initCrossValidation(2, false);
        // prototypes are dealt in turn: fold 0 = {A, B1}, fold 1 = {A1, B}
        test = byPrototype.getTestCorpus(1);
        assertTrue(test.size() == 2 && test.get(0) == A1 && test.get(1) == B);
        // the whole corpus: each main prototype paired with each other prototype of its class
        assertEquals(2, byPrototype.getTrainCorpus().size());
    }

    @Test
    public void dealsUnevenSongsInTurnAndTrainsOutsideTheTestFold() throws Exception {
        // 4 songs in 3 folds: one song to each fold in turn, fold 0 = songs 0 and 3
        Corpus bySong = new Corpus(new Prototype[][]{{A}, {A1}, {B1}, {B}});
        bySong.initCrossValidation(3, true);
        Vector test = bySong.getTestCorpus(0);
        assertTrue(test.size() == 2 && test.get(0) == A && test.get(1) == B);

        // fold 1 tests a1: a0 trains with a2 only
        Prototype a2 = prototype("a", "a2", false);
        Corpus byPrototype = new Corpus(new Prototype[][]{{A, A1, a2}});
        byPrototype.initCrossValidation(2, false);
        Vector train = byPrototype.getTrainCorpus(1);
        assertTrue(train.size() == 1 && ((PrototypePair) train.get(0)).getY() == a2);
    }

    @Test
    public void refusesFoldsItCannotUse() throws Exception {
        Corpus c = corpus();
        try {
            c.getTestCorpus(0);
            fail("no folds yet");
        } catch (Exception expected) {
            assertEquals("First call initCrossValidation", expected.getMessage());
        }
        try {
            c.initCrossValidation(5, false);
            fail("4 prototypes cannot fill 5 folds");
        } catch (Exception expected) {
            assertEquals("A fold has 0 size", expected.getMessage());
        }
    }
}
