package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.ChordChange;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.tree.IKey;

/** A TreeKey for metrical trees.
 */ 
public class MetricTreeKey implements IKey {
    
    public MetricTreeKey(double duration, char strength) {
        this.duration = duration;
        this.strength = strength;
        isContinuation = false;
    }
    
    
    /**
     *  Generate labels for visualizing the keys.
     *  @return label for the graphviz node.
     */
    public String visit() {
        return "@TODO";
    }
    
    /**
     *  Generate a simple string label for the key
     */
    @Override
    public String getStringLabel() {
        return "@TODO";
    }

    /** "-" for an empty key, otherwise the MIDI pitch, prefixed with "-" for continuations
     */
    @Override
    public String toString() {
        if ( getNote() == null)
            return "-";
        else {
            StringBuffer result = new StringBuffer();
            if ( isContinuation == true) 
                result.append("-");
            result.append( getNote().getMidiNote());
            return result.toString();
        }
    }

    public static final char STRONG = 's';
    public static final char WEAK = 'w';
    public static final char EMPTY_WS = '-';
    public static final String EMPTY = "";

    public boolean isContinuation;
    
    /** if the note is strong, weak or empty (represents '-' duration nodes that split the introduction and the song) */
    protected char strength;
    public static final double EMPTY_DURATION = -1;
    /** number of cuadricules spanned by the note. */
    protected double duration;
    
    /** Note employed in building the tree */
    protected Note note;
    /** Notated note employed in building the tree */
    protected NotatedNote notatedNote;
	public final ChordChange getPropagatedChord() {
		return propagatedChord;
	}
	public final void setPropagatedChord(ChordChange propagatedChord) {
		this.propagatedChord = propagatedChord;
	}
	/** pitch. Is a string in order to support multiple voices */
    protected String pitchValue;
	protected ChordChange propagatedChord;

	/** returns the pitch. Is a string in order to support multiple voices */ 
    public final String getPitchValue() {
		return pitchValue;
	}
	/** sets the pitch. Is a string in order to support multiple voices */ 
	public final void setPitchValue(String pitchValue) {
		this.pitchValue = pitchValue;
	}
	
	
    /*****************************************************************************
     * MELODIC ANALYSIS ATTRIBUTES
     ****************************************************************************/
    public static final char NOTE_TYPE_REAL = 'R';
    public static final char NOTE_TYPE_STRANGE = 'S';
    public static final char NOTE_TYPE_UNTAGGED = '-';
 
    /** melodic analysis: note type (real, strange or untagged) */
    private char melodicAnalisisNoteType;
    /** confidence factor */
    private double melodicAnalisisConfidence;
    /** Name (code) of the rule applied */
    private String melodicAnalisisRule;

    
    /*****************************************************************************
     * PROPAGATION ATTRIBUTES
     ****************************************************************************/
	/** Name (code) of the rule applied to this rule with the last propagation process.
	 * Null if not used.
	 */
	private String propagationRuleApplied;
    
    
    /*****************************************************************************
     * GETTERS AND SETTERS
     ****************************************************************************/
    public boolean isStrong() {
        return ( strength == STRONG);
    }

    public boolean isWeak() {
        return ( strength == WEAK);
    }

    public boolean isEmptyWS() {
        return ( strength == EMPTY_WS);
    }

    public final char getStrength() {
        return strength;
    }
    
    public final double getDuration() {
        return duration;
    }
    public final void setDuration(double duration) {
        this.duration = duration;
    }
    public final boolean isContinuation() {
        return isContinuation;
    }
    public final void setContinuation(boolean isContinuation) {
        this.isContinuation = isContinuation;
    }

    
    public final Note getNote() {
    	if (notatedNote == null) return note;
    	else return notatedNote.getPlayedNote();
    }
    public final void setNote(Note note) {
        this.note = note;
    }
    public final double getMelodicAnalisisConfidence() {
        return melodicAnalisisConfidence;
    }

    public final void setMelodicAnalisisConfidence(double melodicAnalisisConfidence) {
        this.melodicAnalisisConfidence = melodicAnalisisConfidence;
    }

    public final char getMelodicAnalisisNoteType() {
        return melodicAnalisisNoteType;
    }

    public final void setMelodicAnalisisNoteType(char melodicAnalisisNoteType) {
        this.melodicAnalisisNoteType = melodicAnalisisNoteType;
    }

    public final String getMelodicAnalisisRule() {
        return melodicAnalisisRule;
    }

    public final void setMelodicAnalisisRule(String melodicAnalisisRule) {
        this.melodicAnalisisRule = melodicAnalisisRule;
    }


	public final void setStrength(char strength) {
		this.strength = strength;
	}
	public int getPitch() throws IMException {
		if (getNote() == null) throw new IMException("The note is null in the MetreeTreeKey");
		return getNote().getMidiNote();
	}
	public boolean isSilence() throws IMException {
		if (getNote() == null) throw new IMException("The note is null in the MetreeTreeKey");
		return getNote().isSilence();
	}
	public final NotatedNote getNotatedNote() {
		return notatedNote;
	}
	public final void setNotatedNote(NotatedNote notatedNote) {
		this.notatedNote = notatedNote;
	}
	/** @return true if this node is tagged with an analysis rule; false if this node is not tagged */
	public boolean isTagged() {
		return melodicAnalisisRule != null;
	}
	public boolean isNote() {
		return ((getNote() != null) && (!getNote().isSilence()));
	}
	public void setPropagationRuleApplied(String propagationRuleApplied) {
		this.propagationRuleApplied = propagationRuleApplied;
	}
	/** @return Name (code) of the rule applied to this rule with the last propagation process. */
	public final String getPropagationRuleApplied() {
		return propagationRuleApplied;
	}
	public boolean isEmpty() {
		return getNote() == null;
	}
	@Override
	public String getColor() {
		return null;
	}
	@Override
	public IKey clone() {
		throw new UnsupportedOperationException();
	}
	@Override
	public boolean isEmptyLabel() {
		return note == null && notatedNote == null;
	}

	

}
