/*
 * Splits a song's single melodic voice into beat-aligned pieces and tags each piece as a real or
 * strange tone with a confidence. The constructor reduces the voice to one note at a time, fills
 * gaps with rests and reassigns bars. It then cuts every note at the strong beats of its starting
 * bar into HNote pieces, which are stored in order. tagNotes walks that list once, judges each
 * long enough piece from its position in the bar and its neighbours' pitches, and prints the
 * result.
 */
package es.ua.dlsi.im.harmony;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.Bar;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

import java.util.Vector;

public class Harmonizer implements IHarmonizer
{
    private Song song;
    /**
     * Pieces in the order of the voice's notes, with each note's pieces in time order; consecutive
     * entries are the melodic neighbours that tagNotes compares.
     */
    protected Vector hnotes = null;
    
    public Harmonizer(Song song) throws IMException
    {
        this.song = song;
        
        hnotes = new Vector();

        // get the unique voice in the song
        Voice voice = this.song.getUniqueVoice();
        
        // Make it mono
        voice.poly2Mono();
        
        // Adds rests, so that it has continuous time
        voice.fillUpWithRests();
        // The new notes and rests get their bars again
        this.song.resetBars();
        
        // Construct our own HNote array
        Vector notes = voice.getNotes();
        // Runs only after resetBars, because each note's getBar() must already point at a bar,
        // including the notes of the added rests.
        constructHNotes(notes);
    }
    
    private void constructHNotes(Vector notes) throws IMException
    {
        // An empty or null note list leaves hnotes empty without reading the bars, so tagNotes
        // then has nothing to tag or print.
        if (null == notes || notes.size() == 0)
        {
            return;
        }
        
        Bar []oBars = null;
        try
        {
            oBars = song.getBars();
        }
        catch(IMException e)
        {
            // Bar lookup failures are rethrown as HarmonyException, keeping the original exception
            // as the cause.
            throw new HarmonyException(e);
        }
        if (null == oBars || oBars.length == 0)
        {
            throw new HarmonyException("No bar returned");
        }

        for (int i = 0, l = notes.size(); i < l; i++)
        {
            Note note = (Note) notes.get(i);

            // Gets the bar where this note begins, 
            // and calculate the strong beat times within
            Bar bar = note.getBar();
            // Holds the strong times of the note's starting bar only, so a note running past that
            // bar is not cut again at a later bar's beats.
            long []aStrongTimes = getStrongBeatTimesAndFirstNextBar(bar);
            
            long noteStartTime = note.getTime();
            long noteEndTime = note.getEndTime();
            
            // The first virtual time is the same time as the tones time
            long virtualTime = noteStartTime;
            // The first piece keeps the note's own start and, until a strong time cuts it, the
            // note's full duration.
            HNote hnote = new HNote(note);
            hnote.setTime(virtualTime);
            hnotes.add(hnote);
            
            // Only a strong time strictly inside the current piece cuts it; times at or before its
            // start, or at or after the note's end, are ignored. Example: a 4/4 bar at 0 with beat
            // 480 gives {0, 960, 1920}, and a note from 480 to 2400 becomes pieces 480+480,
            // 960+960 and 1920+480, the last two marked as continuations.
            for (int j = 0; j < aStrongTimes.length; j++)
            {
                // Creates a new virtual time
                if (virtualTime < aStrongTimes[j] && aStrongTimes[j] < noteEndTime)
                {
                    // Set the duration of the previous hnote
                    hnote.setDuration(aStrongTimes[j] - virtualTime);
                    
                    // Creates the new hnote, which lasts till the end of the tone
                    virtualTime = aStrongTimes[j];
                    hnote = new HNote(note);
                    hnote.setTime(virtualTime);
                    // This duration is provisional: if a later strong time also falls inside the
                    // note, the next iteration shortens it.
                    hnote.setDuration(noteEndTime - virtualTime);
                    hnote.setContinuation(true);
                    hnotes.add(hnote);
                    
                    // The last strong time lies a full bar of beats after the bar start, so a
                    // piece starting there is assigned to oBars at index bar.getNumber(), one past
                    // index bar.getNumber() - 1.
                    if (j == aStrongTimes.length - 1)
                    {
                        // It reaches the last strong time, the next bar is selected
                        hnote.setBar(oBars[bar.getNumber() - 1 + 1]);
                    }
                }
            }
        }
    }

    /**
     * Returns the cut points of a quarter-denominator bar: its start, its other strong beat or
     * beats, and the start plus numerator beats. Only 2/4, 3/4 and 4/4 are accepted, and any other
     * meter throws HarmonyException.
     */
    private long[] getStrongBeatTimesAndFirstNextBar(Bar bar) throws HarmonyException
    {
        if (bar.getMeter().getDenominator() != 4)
        {
            throw new HarmonyException("Not supported meter: " + bar.getMeter().toString());
        }
        
        // Integer division: a duration of 1920 in 4/4 gives 480; a remainder would leave the last
        // time short of start plus duration.
        long beatDuration = bar.getDuration() / bar.getMeter().getNumerator();
        long []times = null;
        switch (bar.getMeter().getNumerator())
        {
            // Both beats count as strong, so the cuts are the start, beat two and the end.
            case 2: // 2 / 4 
                times = new long[]
                {
                    bar.getStartTime(),
                    bar.getStartTime() + beatDuration,
                    bar.getStartTime() + beatDuration * 2
                };
                break;
            // Beat two is skipped, so only beats one and three and the end cut notes.
            case 3: // 3 / 4
                times = new long[]
                {
                    bar.getStartTime(),
                    bar.getStartTime() + beatDuration * 2,
                    bar.getStartTime() + beatDuration * 3
                };
                break;
            // Beats one and three and the end are used, so beats two and four do not cut notes.
            case 4: // 4 / 4
                times = new long[]
                {
                    bar.getStartTime(),
                    bar.getStartTime() + beatDuration * 2,
                    bar.getStartTime() + beatDuration * 4
                };
                break;
            default:
                throw new HarmonyException("Not supported meter: " + bar.getMeter().toString());
        }
        
        return times;
    }

    /**
     * Tags each piece longer than one resolution unit, choosing the case by its offset in the bar
     * in resolution units (exactly 0, 1 or 2). Pieces at other offsets are set to untagged, and
     * shorter pieces keep their current type. Afterwards every piece is printed with its tag.
     */
    public void tagNotes() throws HarmonyException
    {
        int size = hnotes.size();
        HNote prevHNote = null;
        for (int i = 0; i < size; i++)
        {
            HNote hnote = (HNote) hnotes.get(i);
            // Null for the last piece; every branch below checks for it or for i < size - 1 before
            // using it.
            HNote nextHNote = (i < size - 1) ? (HNote) hnotes.get(i + 1) : null;
            
            // Only notes longer than one resolution unit are tagged;
            // the tag depends on the note's position in the bar, in resolution units
            if ((float) hnote.getDuration() / (float) song.getResolution() > 1.0f)
            {
                // Float division means only exact multiples match a case: with resolution 480, an
                // offset of 960 gives 2.0, while 720 gives 1.5 and falls to the untagged branch.
                float cicle1_diff = (float) hnote.getTimeInBar() / (float) song.getResolution();
                
                if (cicle1_diff == 0)
                {
                    // strange if the previous note has the same pitch, the next one is a second apart
                    // and it is followed by a silence or nothing
                    HNote nextNextHNote = (i < size - 2) ? (HNote) hnotes.get(i + 2) : null;
                    
                    // A continuation piece that starts its bar always meets the repeated-pitch
                    // test, because its previous entry is an earlier piece of the same note; a
                    // second means a difference of 1 or 2 in MIDI numbers.
                    if (prevHNote != null && prevHNote.getPitch() == hnote.getPitch() &&
                        nextHNote != null && is2ndInterval(hnote, nextHNote) &&
                        (nextNextHNote == null || nextNextHNote.isSilence()))
                    {
                        // S
                        hnote.setType(HNote.NOTE_TYPE_STRANGE);
                        hnote.setConfidence(0.9);
                    }
                    else
                    {       
                        // R
                        hnote.setType(HNote.NOTE_TYPE_REAL);
                        hnote.setConfidence(0.9);
                    }
                }
                else if (cicle1_diff == 1)
                {
                    // prev note has +1/-1
                    //     next note has +1/-1
                    if (i > 0 && i < size - 1 && is2ndInterval(prevHNote, hnote) && 
                              is2ndInterval(hnote, nextHNote))
                    {
                        // S
                        hnote.setType(HNote.NOTE_TYPE_STRANGE);
                        hnote.setConfidence(0.9);
                    }
                    else
                    {
                        // R
                        hnote.setType(HNote.NOTE_TYPE_REAL);
                        hnote.setConfidence(0.9);
                    }
                }
                else if (cicle1_diff == 2)
                {
                    // find next note to determine confidence
                    // next note have +1/-1
                    if (i < size - 1 && is2ndInterval(hnote, nextHNote))
                    {
                        // S
                        hnote.setType(HNote.NOTE_TYPE_STRANGE);
                        // interval is next minus current, so a negative value means the following
                        // piece is lower: a descending step gets 0.9 and an ascending step gets
                        // 0.8.
                        if (interval(hnote, nextHNote) < 0)
                        {
                            hnote.setConfidence(0.9);
                        }
                        else
                        {
                            hnote.setConfidence(0.8);
                        }
                    }
                    else
                    {
                        // R
                        hnote.setType(HNote.NOTE_TYPE_REAL);
                        hnote.setConfidence(0.9);
                    }
                }
                else
                {
                    // Confidence is left as it was, which is 0.0 for a piece that has not been
                    // tagged before.
                    hnote.setType(HNote.NOTE_TYPE_UNTAGGED);
                }
            }
            
            // Every piece, tagged or not, becomes the previous neighbour for the next iteration.
            prevHNote = hnote;
        }

        for (int i = 0; i < hnotes.size(); i++)
        {
            HNote hnote = (HNote) hnotes.get(i);
            // Diagnostic output such as "[Bar 2, pitch 62, duration 960] - R:0.9"; pieces that
            // were never tagged show '-' and 0.0.
            System.out.println(hnote.toString() + " - " + hnote.getType() + ":" + hnote.getConfidence());
        }
    }

    private static int interval(HNote note1, HNote note2)
    {
        // Signed step from note1 to note2 in MIDI numbers, positive when note2 is higher.
        return note2.getPitch() - note1.getPitch();
    }
    
    private static boolean is2ndInterval(HNote note1, HNote note2)
    {
        // Absolute difference: only 1 or 2 counts as a second, so a unison or any wider leap does
        // not.
        int interval = note1.getPitch() - note2.getPitch();
        if (interval < 0)
        {
            interval = -interval;
        }
        return interval ==1 || interval == 2;
    }
    private static boolean is2ndDescInterval(SimpleNote note1, SimpleNote note2)
    {
        int interval = note1.getMidiNote() - note2.getMidiNote();
        return interval ==1 || interval == 2;
    }
    
    private long silence(SimpleNote note1, SimpleNote note2)
    {
        return note2.getTime() - note1.getEndTime();
    }
}
