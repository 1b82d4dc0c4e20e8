package es.ua.dlsi.im.model;

public class Phrase extends NotatedNotesGroup {
	public Phrase() {
		// group type of a phrase
		setGroupType(PHRASE);
	}
	
}
