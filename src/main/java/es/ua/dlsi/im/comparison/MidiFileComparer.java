/*
 * Scores how different two MIDI files are, from 0 to 1, as the mean of two measures. One compares
 * sorted, rounded counts of sounding notes per channel. The other builds note lists keyed by track
 * name and program changes, with ticks rescaled to a common resolution, and counts notes that have
 * no exact tick-and-pitch partner in the same-keyed list of the other file. A static comparator,
 * created lazily in mergeAndOrder, orders those lists; distance builds both track tables before
 * any comparison, so the comparator exists by the time compareTrack uses it.
 */
package es.ua.dlsi.im.comparison;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Method for calculating similarity/distance between MIDI files
 */
public class MidiFileComparer implements IFileComparer {
    
    /**
     * MIDI meta-event type that carries a sequence or track name.
     */
    private static int TRACK_NAME = 3;
    
    /**
     * Shared by all instances and stays null until mergeAndOrder handles its first track.
     */
    private static Comparator midiEventComparator = null;
    
    /**
     * One sounding note: its key number and its onset tick after scaling to the common resolution,
     * which is why the tick is a float.
     */
    class NoteEvent {
        
        int pitch;
        float tick;
        
        public NoteEvent(int key, float tick) {
            this.pitch = key;
            this.tick = tick;
        }
        
        public final int getPitch() {
            return pitch;
        }
        
        public final void setPitch(int pitch) {
            this.pitch = pitch;
        }
        
        public final float getTick() {
            return tick;
        }
        
        public final void setTick(float tick) {
            this.tick = tick;
        }
    }
    
    /**
     * Calculates the distance between two MIDI files and returns a value
     * between 0 (same file) to 1 (completely different files).
     *
     * @param file1 First MIDI file
     * @param file2 Second MIDI file
     * @return Distance between the files
     */
    public float distance(File file1, File file2)
            throws FileComparerException {
        
        try {
            Sequence s1 = MidiSystem.getSequence(file1);
            Sequence s2 = MidiSystem.getSequence(file2);
            // Obtain resolutions for synchronizing the sequences
            int resolution1 = s1.getResolution();
            int resolution2 = s2.getResolution();
            // Ticks are scaled up to the finer resolution. With resolutions 480 and 96, the
            // factors are 1 and 5, so tick 10 in the second file becomes 50.
            int resolution = Math.max(resolution1, resolution2);
            Hashtable tracks1 = mergeAndOrder(s1, (float)resolution/(float)resolution1);
            Hashtable tracks2 = mergeAndOrder(s2, (float)resolution/(float)resolution2);
            return (distanceSets(constructNumberOfNotesRanking(s1),
                    constructNumberOfNotesRanking(s2)) + distanceTracks(tracks1, tracks2)) / 2;
            
        } catch (InvalidMidiDataException ex) {
            throw new FileComparerException(ex);
        } catch (IOException ex) {
            throw new FileComparerException(ex);
        }
    }
    
    /**
     * Walks two ascending lists like a merge, counts the elements without an equal partner in the
     * other list, and divides by the total length.
     */
    private float distanceSets(Vector n1, Vector n2) {
        
        int insertDeleteCost = 0;
        int numberElements1 = 0;
        int numberElements2 = 0;
        // If either list is empty, the result is 0 when both are empty and 1 otherwise; this also
        // avoids dividing by zero.
        if (n1.size() == 0 || n2.size() == 0)
            return n1.size() == n2.size() ? 0.0f : 1.0f;
        // Number of notes per audio channel, rounded to the closest 10, both in increasing order
        while (numberElements1 < n1.size() && numberElements2 < n2.size()) {
            int curC1 = ((Integer)n1.get(numberElements1)).intValue();
            int curC2 = ((Integer)n2.get(numberElements2)).intValue();
            // Both lists are sorted, so the smaller value cannot appear later in the other list
            // and is counted as unmatched.
            if (curC1 < curC2) {
                insertDeleteCost++;
                numberElements1++;
            } else if (curC1 == curC2) {
                numberElements1++;
                numberElements2++;
            } else {
                insertDeleteCost++;
                numberElements2++;
            }
        }
        // Elements left in the longer list after the walk are unmatched. For [10,20,30] and
        // [20,40], 10 and 30 cost one each, 20 matches, and 40 is left over: 3/5 = 0.6.
        insertDeleteCost += n1.size() - numberElements1 + n2.size() - numberElements2;
        
        return (float)insertDeleteCost/(float)(n1.size()+n2.size());
    }
    
    /**
     * Share of the notes of both files that are not matched (same tick and pitch) in the track
     * with the same name and programs of the other file.
     */
    private float distanceTracks(Hashtable tracks1, Hashtable tracks2) {
        
        int cost = 0;
        int notes = 0;
        // Takes the union of track ids from both files. A track found on only one side is compared
        // with an empty list, so all of its notes count as unmatched.
        Hashtable ids = new Hashtable(tracks2);
        ids.putAll(tracks1);
        for (Iterator it = ids.keySet().iterator(); it.hasNext(); ) {
            Object id = it.next();
            Vector t1 = tracks1.containsKey(id) ? (Vector)tracks1.get(id) : new Vector();
            Vector t2 = tracks2.containsKey(id) ? (Vector)tracks2.get(id) : new Vector();
            cost += compareTrack(t1, t2);
            notes += t1.size() + t2.size();
        }
        // If no track in either file has any notes, the files are treated as identical.
        return notes == 0 ? 0.0f : (float)cost/(float)notes;
    }
    
    /**
     * Returns how many notes in the two lists stay unpaired. Both lists must be sorted with
     * midiEventComparator, because the two-pointer walk always advances the side holding the
     * earlier note.
     */
    private int compareTrack(Vector t1, Vector t2) {
        
        int costSubstitute = 0;
        for (int i = 0, j = 0; i < t1.size() && j < t2.size(); ) {
            NoteEvent ne1 = (NoteEvent)t1.get(i);
            NoteEvent ne2 = (NoteEvent)t2.get(j);
            int order = midiEventComparator.compare(ne1, ne2);
            if (order < 0) {
                i++;
            } else if (order > 0) {
                j++;
            } else {
                // A match needs the same tick and pitch, and it removes one note from each side.
                // For example, sizes 3 and 2 with one match give 5 - 2 = 3.
                costSubstitute += 2;
                i++;
                j++;
            }
        }
        return t1.size()+t2.size()-costSubstitute;
    }
    
    
    private float getAvgPitch(Track track) {
        
        float pitches = 0.0f;
        float notes = 0.0f;
        for (int i = 0; i < track.size(); i++) {
            MidiEvent me = track.get(i);
            if (me.getMessage() instanceof ShortMessage) {
                ShortMessage sm = (ShortMessage)me.getMessage();
                if (sm.getCommand() == ShortMessage.NOTE_ON) {
                    pitches += sm.getData1();
                    notes++;
                }
            }
        }
        return pitches/notes;
    }
    
    /**
     * Construct a ranking of the number of notes in this sequence.
     *
     */
    private Vector constructNumberOfNotesRanking(Sequence s) {
        
        Vector ranking = new Vector();
        // Number of notes per audio channel, rounded to the closest 10
        int noteEvents[] = new int[16];
        for (int i = 0; i < 16; i++) {
            noteEvents[i] = 0;
        }
        Track tracks[] = s.getTracks();
        // Counts, across all tracks, the note-ons with nonzero velocity on each of the 16
        // channels. A velocity of 0 means note-off and is skipped.
        for (int i = 0; i < tracks.length; i++) {
            for (int j = 0; j < tracks[i].size(); j++) {
                MidiEvent me = tracks[i].get(j);
                if (me.getMessage() instanceof ShortMessage) {
                    ShortMessage sm = (ShortMessage)me.getMessage();
                    if (sm.getCommand() == ShortMessage.NOTE_ON
                            && sm.getData2() != 0) {
                        noteEvents[sm.getChannel()]++;
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            int roundValue;
            // Halves round up: 14 becomes 10, 15 becomes 20, and 4 becomes 0.
            if (noteEvents[i]%10 < 5) {
                roundValue = noteEvents[i]/10*10;
            } else {
                roundValue = noteEvents[i]/10*10+10;
            }
            // Channels that round to 0 are dropped. Only the multiset of counts reaches
            // distanceSets, not which channel holds each count.
            if (roundValue > 0)
                ranking.add(new Integer(roundValue));
        }
        Collections.sort(ranking);
        return ranking;
    }
    
    /**
     * Maps each track id to its notes, sorted by tick and then pitch. The id joins "PCh" plus the
     * program number for every program change, and the trimmed track name, in the order those
     * events occur.
     */
    private Hashtable mergeAndOrder(Sequence s, float ticksMultiplicationFactor) {
        
        Track tracks[] = s.getTracks();
        Hashtable iTracks = new Hashtable();
        for (int i = 0; i < tracks.length; i++) {
            StringBuffer id = new StringBuffer();
            Vector v = new Vector();
            for (int j = 0; j < tracks[i].size(); j++) {
                MidiEvent me = tracks[i].get(j);
                
                if (me.getMessage() instanceof ShortMessage) {
                    ShortMessage sm = (ShortMessage)me.getMessage();
                    
                    if (sm.getCommand() == ShortMessage.NOTE_ON) {
                        if (sm.getData2() != 0) {
                            v.add(new NoteEvent(sm.getData1(),
                                    me.getTick()*ticksMultiplicationFactor));
                        }
                    } else if (sm.getCommand() == ShortMessage.PROGRAM_CHANGE) {
                        id.append("PCh");
                        id.append(sm.getData1());
                    }
                } else if (me.getMessage() instanceof MetaMessage) {
                    MetaMessage metaMessage = (MetaMessage)me.getMessage();
                    if (metaMessage.getType() == TRACK_NAME) {
                        StringBuffer seqBuff = new StringBuffer();
                        // Takes the bytes from offset 3 of the raw meta message to its end as
                        // characters.
                        for (int k = 3; k < metaMessage.getLength(); k++)
                            seqBuff.append((char)metaMessage.getMessage()[k]);
                        id.append(seqBuff.toString().trim());
                    }
                }
            }
            // Built only once; later calls and compareTrack reuse it.
            if (midiEventComparator == null) {
                midiEventComparator = new Comparator() {
                    
                    public boolean equals(Object o) { return false; }
                    
                    public int compare(Object o1, Object o2) {
                        
                        NoteEvent m1 = (NoteEvent)o1;
                        NoteEvent m2 = (NoteEvent)o2;
                        // Two notes compare equal only when both the scaled tick and the pitch
                        // match exactly, and that equality is what compareTrack counts as a match.
                        if (m1.getTick() < m2.getTick())
                            return -1;
                        else if (m1.getTick() == m2.getTick()) {
                            if (m1.getPitch() < m2.getPitch())
                                return -1;
                            else if (m1.getPitch() > m2.getPitch())
                                return 1;
                            else
                                return 0;
                        } else
                            return 1;
                    }
                };
            }
            // Tracks with identical ids are combined, and the merged list is sorted again so it
            // stays ordered.
            if (iTracks.containsKey(id.toString())) // tracks of the same name and programs are merged
                v.addAll((Vector)iTracks.get(id.toString()));
            Collections.sort(v, midiEventComparator);
            iTracks.put(id.toString(), v);
        }
        return iTracks;
    }
}
