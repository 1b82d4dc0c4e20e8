/*
 * Marks a NotatedNotesGroup as a CHORD group; its notes are added through the inherited
 * addNotatedNote.
 */
package es.ua.dlsi.im.model;

/**
 * Represents the chord concept.<br>
 * A chord is a set of notes played at the same time
 *
 */
public class Chord extends NotatedNotesGroup {

	public Chord () {
		super();
		setGroupType(CHORD);
	}

}
