/*
 * Holds one beat-aligned piece of a played note for melodic tagging. The constructor copies the
 * note's bar, start time and duration, and the harmonizer then narrows the time and duration when
 * it splits a note at strong beats. Every piece of a split note keeps the same played note, so
 * pitch and silence are read through it. The tag fields (type, confidence, rule) start untagged
 * and empty and are set later.
 */
package es.ua.dlsi.im.harmony;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.Bar;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;

public class HNote 
{
    public static final char NOTE_TYPE_UNTAGGED = '-';
    public static final char NOTE_TYPE_REAL = 'R';
    public static final char NOTE_TYPE_STRANGE = 'S';
    
    private Bar bar;
    private Note playedNote;
    private long time;
    private long duration;
    private boolean isContinuation; // This note is a continuation from the previous beat
    /**
     * Starts as '-' (untagged); tagging sets 'R' for real or 'S' for strange, or resets it to '-'.
     */
    private char type = NOTE_TYPE_UNTAGGED;
    private double confidence;
    private String rule;
    
    public HNote(Note playedNote) throws IMException
    {
        this.playedNote = playedNote;
        this.bar = playedNote.getBar();
        this.time = playedNote.getTime();
        // These are primitive copies, so later calls to setTime or setDuration change only this
        // piece and never the played note.
        this.duration = playedNote.getDuration();
    }

    public int getPitch()
    {
        return playedNote.getMidiNote();
    }
    
    public final double getConfidence() 
    {
        return confidence;
    }

    public final void setConfidence(double confidence) 
    {
        this.confidence = confidence;
    }

    public final long getDuration() 
    {
        return duration;
    }

    public final void setDuration(long duration) 
    {
        this.duration = duration;
    }

    public final boolean isContinuation() 
    {
        return isContinuation;
    }

    public final void setContinuation(boolean isContinuation) 
    {
        this.isContinuation = isContinuation;
    }
    public final SimpleNote getPlayedNote() 
    {
        return playedNote;
    }

    public final void setPlayedNote(Note playedNote) 
    {
        this.playedNote = playedNote;
    }

    public final String getRule() 
    {
        return rule;
    }

    public final void setRule(String rule) 
    {
        this.rule = rule;
    }

    public final long getTime()
    {
        return time;
    }

    public final void setTime(long time)
    {
        this.time = time;
    }

    public final char getType()
    {
        return type;
    }

    public final void setType(char type)
    {
        this.type = type;
    }

    public final Bar getBar()
    {
        return bar;
    }

    public final void setBar(Bar bar)
    {
        this.bar = bar;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        // Produces for example "[Bar 3, pitch 60, duration 480]", with "pitch cont." in place of
        // the number for a continuation piece.
        sb.append("Bar " + bar.getNumber());
        if (isContinuation)
        {
            sb.append(", pitch cont.");
        }
        else
        {
            sb.append(", pitch " + playedNote.getMidiNote());
        }
        sb.append(", duration " + duration);
        sb.append(']');
        return sb.toString();
    }

    public long getTimeInBar() {
        // Offset from the start of the assigned bar, which differs from the played note's bar
        // after a piece is moved to the next bar; e.g. time 2400 in a bar starting at 1920 gives
        // 480.
        return time - bar.getStartTime();
    }

    public boolean isSilence() {
        return playedNote.isSilence();
    }
}
