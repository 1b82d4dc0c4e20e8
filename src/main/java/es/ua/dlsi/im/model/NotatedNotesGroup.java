/*
 * Base for groups of notated notes — tuplets, chords, ties, measures and phrases — kept in
 * insertion order in a Vector, with a type that subclass constructors set through setGroupType.
 * Indexed access is bounds-checked and throws IMException. getNotatedNotes returns the live
 * Vector, so changes made through it change the group.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

import java.util.Vector;

/**
 * Represents a groupment of Notated notes.<br>
 * The groupment can hold 6 types: Tuplets, Chords, Prolongation Ties, 
 * Expression Ties (slurs), Measures and Phrases
 *
 */
public abstract class NotatedNotesGroup {
	
	public static final int TUPLET = 1;     //Tuplets
	public static final int CHORD = 2;      //Chords
		
	public static final int PROLONGATION_TIE = 3;
	public static final int EXPRESSION_TIE = 4;    //slur
		
	public static final int MEASURE = 5;	//Measures (metrical information)
	public static final int PHRASE = 6;	    //Phrases
	
	private Vector notatedNotes = new Vector();
	/**
	 * Package access; it stays 0, matching no type constant, until a subclass sets it.
	 */
	int groupType;
	
     /**
     * Gets the group type
     * @return The group type
     */
    public int getGroupType()
    {
        return groupType;
    }

	/**
	 * Sets the group type
     */
	protected void setGroupType ( int type )
	{
		groupType = type;
	}
	
	/**
	 * Adds a Notated Note acording to his order in the array Vector
	 * @throws IMException
	 */
	public void addNotatedNote(NotatedNote note) throws IMException
	{
		// Appends at the end with no check for null or duplicates, so the same note can appear
		// twice.
		notatedNotes.add(note);
	}

	/**
	 * @return The notated notes of this group
	 */
	public Vector getNotatedNotes() { return notatedNotes; }

	public int getNumNotatedNotes() { return notatedNotes.size(); }

	public NotatedNote getNotatedNote( int index ) throws IMException {
		// Valid indexes run from 0 to size-1; anything else throws, including any index on an
		// empty group.
		if ( index >=0 && index < notatedNotes.size() )
			return (NotatedNote) notatedNotes.get(index);
		else
			throw new IMException("NotatedNotesGroup.getNotatedNote: index " + index + " out of range");
	}
}
