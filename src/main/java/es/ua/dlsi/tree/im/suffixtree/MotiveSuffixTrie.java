/*
 * Finds repeated subsequences (motives) in a symbol sequence and marks them in a song.
 * findMotives(Sequence, int) builds a suffix trie whose node counters count how many suffixes pass
 * through each node, and keeps the maximal paths seen at least the requested number of times. It
 * then reinserts those paths reversed into a second trie, so any path that is a suffix of a longer
 * one merges into it and drops out. The Song variant encodes one voice into symbols, runs that
 * search, and copies every occurrence into motive voices with phrase marks. thresholdPlot repeats
 * the search for growing thresholds, and the getters need a prior findMotives call.
 */
package es.ua.dlsi.tree.im.suffixtree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.formats.CPerezFormat;
import es.ua.dlsi.im.model.Metaelement;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.NoteCalcFields;
import es.ua.dlsi.im.model.SimpleSequence;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.pr.Sequence;
import es.ua.dlsi.tree.TreeException;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

public class MotiveSuffixTrie {

    /**
     * The motives exported in the song with this name will be removed.
     */
    public static final String INVALID_MOTIVE_NAME = "REMOVE";
    /**
     * The minimum length of a motive
     */
    public int minMotiveLength = 5;
    /**
     * The maximum length of a motive
     */
    public static final int MAX_MOTIVE_NUM_NOTES = 512;
    /**
     * A suffix tree with one only motive per leaf.
     */
    protected SuffixTrie motives = null;

    /**
     * The minimun number of repetitions for the motives.
     */
    protected int repetitions = -1;

    /**
     * The sequence of the last findMotives call; the getters report it only once motives has been
     * built.
     */
    protected Sequence sequence = null;

    public MotiveSuffixTrie() {
    }

    public final int getMinMotiveLength() {
        return minMotiveLength;
    }

    /**
     * Motives must be strictly longer than this value, so the default 5 keeps only paths of six or
     * more symbols.
     */
    public final void setMinMotiveLength(int minMotiveLength) {
        this.minMotiveLength = minMotiveLength;
    }

    /**
     * Returns the maximal repeated paths, each seen at least repetitions times with overlaps
     * counted. For example, with symbols A B C A B, threshold 2 and length limits ignored, the
     * first trie yields paths A,B and B; reversed, they are B,A and B, which share a branch, so
     * only A,B survives.
     */
    public Vector findMotives(Sequence seq, int repetitions) throws IMException, TreeException {
        this.repetitions = repetitions;
        this.sequence = seq;

        // This local trie shadows the field and is discarded; depth is capped at
        // MAX_MOTIVE_NUM_NOTES, so longer repeats are cut at that length.
        SuffixTrie motives = new SuffixTrie();
        motives.insert(MotiveSuffixTrie.MAX_MOTIVE_NUM_NOTES, this.sequence);
        // Node counters must exceed repetitions minus one, that is, reach repetitions. A path ends
        // where no child reaches the threshold. If nothing qualifies, the root alone yields one
        // empty path, which the length check below drops.
        Vector paths = motives.getPathsVisitedMoreThan(this.repetitions - 1);
        this.motives = new SuffixTrie();
        for(Vector path : (Vector<Vector>)paths) {
            if (path.size() > this.minMotiveLength) {
                Sequence seqToAdd = new Sequence(null, path);
                // insertInverted stores only the whole reversed path, so a path that ends another
                // path becomes a prefix of that path's branch and disappears as a separate leaf.
                this.motives.insertInverted(seqToAdd);
            }
        }
        // getPaths accepts every node, so this returns every root-to-leaf path, still in reversed
        // order.
        paths = this.motives.getPaths();

        // Removing suffixes
        Vector allsequences = new Vector();
        for(Vector path : (Vector<Vector>)paths) {

            Sequence motive = new Sequence(null, path);
            // Restores the original symbol order.
            motive.invert();


            // Also drops the empty path the root yields when no motive was inserted.
            if (motive.length() > this.minMotiveLength) {
                allsequences.add(motive);
            }
        }
        return allsequences;
    }

    /**
     * Returns for each threshold (minimun number of repetitons) the number of motives.
     * @param pw
     * @param graph
     * @return the best threshold
     * @throws IMException
     * @throws TreeException
     */
    public int thresholdPlot(PrintStream pw, Sequence graph, boolean print) throws IMException, TreeException {
        // Thresholds stop below half the sequence length.
        int maxIterations = graph.length() / 2;
        int convergence = 0;
        int numLastMotives = 0;
        int thresholdWithMaxMotives = -1;
        int maxMotives = 0;

        if (print) {
            System.out.println("#min_repetitions\tnumber_of_motives\taverage_motive_length\tmin_motive_length\tmax_motive_length\tmotive_count_increment");
        }

        // Stops at the first threshold that yields no motive, since higher thresholds can only
        // find fewer.
        for (int i = 1; convergence == 0 && i < maxIterations; i++) {
            Vector paths = findMotives(graph, i);
            float averageLength = 0;
            int lenPaths = paths.size();

            if (lenPaths > 0) {

            	int minLength = Integer.MAX_VALUE;
            	int maxLength = 1;

                for (Sequence seq : (Vector<Sequence>)paths) {
                	int len = seq.length();
                    averageLength +=len;
                    if (len<minLength)
                    	minLength = len;
                    if (len>maxLength)
                    	maxLength = len;
                }


                averageLength /= lenPaths;
                // Change in motive count from the previous threshold; for the first threshold it
                // equals the count.
                int dMotives = lenPaths - numLastMotives;
                numLastMotives = lenPaths;
                String strOut = i + "\t" + lenPaths + "\t" + averageLength + "\t" + minLength + "\t" + maxLength + "\t" + dMotives ;
                // Strict comparison keeps the lowest threshold on ties; the method returns -1 when
                // no threshold finds any motive.
                if (lenPaths>maxMotives) {
                    maxMotives = lenPaths;
                    thresholdWithMaxMotives = i;
                }

                if (pw != null) {
                    pw.println(strOut);
                }
                if (print) {
                    System.out.println(strOut);
                }
            } else {
                if (pw != null) {
                    pw.println(i + " " + 0 + " " + "0.0");
                }
                if (print) {
                    System.out.println(i + "\t" + 0 + "\t" + "0.0");
                }
                convergence = 1;
            }

        }
        return thresholdWithMaxMotives;
    }

    /**
     * Compares substring with str from idx onward, stopping at the end of either array; true when
     * every compared pair is equal.
     */
    private static boolean isSubstring(String[] substring, String[] str, int idx) {
        boolean retval = true;

        for(int i=0, j=idx; i<substring.length && j<str.length; i++, j++) {
            if (!substring[i].equals(str[j])) {
                retval = false;
                break;
            }
        }
        return retval;
    }

    /**
     * Builds a new song holding the original voice plus motive voices: one per motive, or one per
     * occurrence when createVoicesPerMotive is set. It throws IMException when a motive is not
     * found in the symbol array.
     */
    public Song findMotives(Song song, int repetitions, boolean createVoicesPerMotive, boolean removeMotivesOutOfRange) throws IMException, TreeException {
        Song newSong = new Song();
        newSong.setTitle("Motives of " + song.getTitle());
        newSong.setResolution(song.getResolution());
        for (Metaelement metaelem: (Vector<Metaelement>) song.getMetaelements())
        	newSong.addMetaelement(metaelem);

        CPerezFormat cperezFormat = new CPerezFormat();        
        Voice voice = song.getUniqueVoice();
        // Phrase marks are cleared because this method later sets phrase begin and end on the
        // notes that start and end each motive.
        voice.cleanPhraseMarks(); // Clean Doraisamy automatic markup
        
        String encodedSong[][] = cperezFormat.encode(voice);
        // Silences are skipped so that symbol i lines up with sounding note i.
        Vector<Note> sounding = new Vector<Note>(); // symbol i is the interval from sounding note i to i+1
        for (int i = 0; i < voice.getNumNotes(); i++)
            if (!voice.getNote(i).isSilence()) sounding.add(voice.getNote(i));
        // Concatenate both encoded components of each note
        String symbolsSong[] = new String[encodedSong[0].length];
        // Each symbol joins the two encoded rows at the same index, so motives match on both
        // components together.
        for(int i=0; i<symbolsSong.length; i++) {
            symbolsSong[i] = encodedSong[0][i] + encodedSong[1][i];
        }

        Vector paths = findMotives(new Sequence(null,symbolsSong), repetitions);
        System.out.println("Paths, removed suffixes, returned #" + paths.size());


        int numMotive = 1;       
        
        newSong.addVoice(voice);
        voice.setName("Original song");
        voice.setAbbreviatedName("O.S.");        
        
        for (Iterator it = paths.iterator(); it.hasNext(); ) {
            int numNotes = sounding.size();

            Sequence seqMotive = (Sequence)it.next();
            String stringsOfMotive[] = seqMotive.getStringArray();

            Voice currentVoice=null;
            int numMotiveInVoice = 1;
            boolean found = false;
            for(int i=0; i<symbolsSong.length; i++) {
                
            	Note note = sounding.get(i);
            	// Every scan rewrites each sounding note's lyrics with its own symbol before
            	// testing for a match.
            	note.setLyrics(symbolsSong[i]);
                if (isSubstring(stringsOfMotive, symbolsSong, i)) {
                    found = true;
                    
                    long ini = 0;
                    long end = 0;
                    
                    // Without per-occurrence voices, all occurrences of one motive share the voice
                    // created at the first match.
                    if (currentVoice == null || createVoicesPerMotive) {
                        currentVoice = newSong.addVoice();
                        if (createVoicesPerMotive) {
                            currentVoice.setName("Motive " + numMotive + "." + numMotiveInVoice);
                            currentVoice.setAbbreviatedName("M. " + numMotive + "." + numMotiveInVoice);                            
                            numMotiveInVoice++;
                        } else {
                            currentVoice.setName("Motive " + numMotive);
                            currentVoice.setAbbreviatedName("M. " + numMotive);                            
                        }
                    }
                    
                    // adding notes to the current motive
                    for(int j=0; i+j<numNotes && j<=stringsOfMotive.length; j++) { // n intervals span n+1 notes
                        
                    	// A motive of n interval symbols spans n+1 notes, so j runs from 0 to n
                    	// and stops early at the last sounding note. The first note gets a phrase
                    	// begin and markup Mk, the last a phrase end, both set on the original
                    	// voice's notes.
                    	note = sounding.get(i+j);
                        if (j==0) {
                            NoteCalcFields ncf = new NoteCalcFields();
                            ncf.setPhraseBegin(true);
                            ncf.setMarkup("M" + numMotive);
                     		note.setNoteCalcFields(ncf);
                     		ini = note.getTime();
                        } else if (j == stringsOfMotive.length){
                            NoteCalcFields ncf = new NoteCalcFields();
                            ncf.setPhraseEnd(true);
                     		note.setNoteCalcFields(ncf);
                     		end = note.getEndTime();
                        }

                        Note clonedNote = (Note)note.clone();
                        clonedNote.setVoice(currentVoice);
                        // Each copied note carries the interval leaving it; the final note has
                        // none, so its lyric is empty.
                        clonedNote.setLyrics(j < stringsOfMotive.length ? stringsOfMotive[j] : "");
                        currentVoice.addNote(clonedNote);                        
                    }
                    
                    // The span is measured in units of the song resolution: with resolution 480,
                    // ini 0 and end 1920, dur is 4.0 and stays inside the 3 to 24 window.
                    double dur = (double)(end - ini) / song.getResolution();
                    if (removeMotivesOutOfRange && (dur < 3.0 || dur > 24.0)) {
                    	// Renaming marks the whole voice; with shared voices, one out-of-range
                    	// occurrence marks every occurrence of that motive.
                    	currentVoice.setName(MotiveSuffixTrie.INVALID_MOTIVE_NAME);
                    }
                }
            }

            // Every returned motive came from these symbols, so a missing match is reported with
            // the full symbol list.
            if (!found) {
                StringBuffer sb = new StringBuffer();
                for(int i=0; i<symbolsSong.length; i++) {
                    if (i>0)
                        sb.append(',');
                    sb.append(symbolsSong[i]);
                }
                throw new IMException("The path " + seqMotive.toString() +
                        " has not been found in Doraisamy representation: " + sb.toString());
            }
            numMotive++;
        }        
        return newSong;
    }

    public static void thresholdPlot(PrintStream pw, SimpleSequence graph) {
    }

    /**
     * This is the second trie, which holds the motives in reversed order.
     */
    public final SuffixTrie getMotives() throws IMException {
        if (this.motives == null)
            throw new IMException("Call findMotives before");
        return this.motives;
    }

    public final int getRepetitions() throws IMException {
        if (this.motives == null)
            throw new IMException("Call findMotives before");
        return this.repetitions;
    }

    public final Sequence getSequence() throws IMException {
        if (this.motives == null)
            throw new IMException("Call findMotives before");
        return this.sequence;
    }

   
}
