/*
 * Repeated motives of a song through MotiveSuffixTrie.findMotives (suffix tries inside); then
 * the counting, paths and pruning of Trie and SuffixTrie, and the motive rules (minimum length,
 * repetitions, suffixes of a longer motive dropped).
 */
package es.ua.dlsi.tree;

import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.pr.Sequence;
import es.ua.dlsi.tree.im.suffixtree.MotiveSuffixTrie;
import es.ua.dlsi.tree.im.suffixtree.SuffixTrie;
import org.junit.Test;

public class TrieTest {
    private static Sequence sequence(String letters) {
        return new Sequence(null, letters.split(""));
    }

    @Test
    public void findsTheRepeatedMotiveOfASong() throws Exception {
        // a quarter rest, then quarters C D E F G A B and a different low note, three times
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 4, 4));
        Voice voice = song.addVoice();
        int[] motive = {60, 62, 64, 65, 67, 69, 71};
        voice.addNote(new Note(voice, 0, -1, 480));
        long time = 480;
        for (int low : new int[] {48, 50, 52}) {
            for (int key : motive) {
                voice.addNote(new Note(voice, time, key, 480));
                time += 480;
            }
            voice.addNote(new Note(voice, time, low, 480));
            time += 480;
        }
        Song motives = new MotiveSuffixTrie().findMotives(song, 3, false, false);
        assertEquals(2, motives.getNumVoices());
        Voice found = motives.getVoice(1);
        assertEquals("Motive 1", found.getName());
        // six intervals span the seven notes C..B at each of the three places
        assertEquals(21, found.getNumNotes());
        for (int i = 0; i < 21; i++) {
            assertEquals(motive[i % 7], found.getNote(i).getMidiNote());
            assertEquals(480 + (i / 7) * 3840 + (i % 7) * 480, found.getNote(i).getTime());
        }
    }

    @Test
    public void triesCountPathsAndPrune() throws Exception {
        Trie trie = new Trie();
        trie.insert(sequence("abc"));
        trie.insert(sequence("abd"));
        trie.insert(sequence("xy"));
        assertEquals("[[a, b, c], [a, b, d], [x, y]]", trie.getPaths().toString());
        assertEquals("[[a, b]]", trie.getPathsVisitedMoreThan(1).toString());
        trie.removeTreesVisitedLessThan(2);
        assertEquals("[[a, b]]", trie.getPaths().toString());

        SuffixTrie suffixes = new SuffixTrie();
        suffixes.insert(sequence("abab"));
        assertEquals("[[a, b, a, b], [b, a, b]]", suffixes.getPaths().toString());
        suffixes.removeTreesVisitedLessThan(2);
        assertEquals("[[a, b], [b]]", suffixes.getPaths().toString());

        // longer than 5 and repeated; bcdefg, a suffix of abcdefg, is not reported
        MotiveSuffixTrie motives = new MotiveSuffixTrie();
        assertEquals("[a,b,c,d,e,f,g]", motives.findMotives(sequence("abcdefgXabcdefgYabcdefgZ"), 3).toString());
        assertEquals("[]", motives.findMotives(sequence("abcdefgXabcdefgYabcdefgZ"), 4).toString());
        assertEquals("[]", motives.findMotives(sequence("abcdeXabcdeYabcdeZ"), 2).toString());
    }
}
