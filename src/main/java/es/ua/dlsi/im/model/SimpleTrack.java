/*
 * A track of notes kept in a Vector, with an optional name, a MIDI channel that stays -1 until
 * set, and a reference to its sequence. addNote inserts each note so that notes sharing an onset
 * sit in ascending pitch order, and orderNotesByTime fully sorts by onset, then end time, then
 * pitch. getNotes returns the internal vector itself.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Logger;

public class SimpleTrack {


	Logger logger = Logging.getLogger(SimpleTrack.class.getName());
	
	protected SimpleSequence song;	
	protected Vector<SimpleNote> notes;
	
	protected String name = null;
	
	protected int midiChannel = -1;
	
	public SimpleTrack() {
		notes = new Vector<SimpleNote>();
	}
	public int getNumNotes(){
		return notes.size();
	}
	
	public SimpleNote getNote (int index){
		return notes.get(index);
	}
	
	public SimpleSequence getSong(){
		return song;
	}

	public void setSong(SimpleSequence song){
		this.song = song;
	}

	public Vector<SimpleNote> getNotes() {
		return notes;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}	

	public final int getMidiChannel() {
		return midiChannel;
	}

	public final void setMidiChannel(int midiChannel) {
		this.midiChannel = midiChannel;
	}
	
	/** Add a note in the proper position if there is simultanity, order by pitch. If there is time succession, just add de note and do nothing*/
	public void addNote(SimpleNote note) throws IMException{
		if (notes.size()==0) notes.add(note);
		else{ //Must be pichxorder
			int t;
			// Walks back from the last note while that note starts at or after the new one and is
			// higher, then inserts just after where the walk stops. With pitches 60 and 67 at time
			// 0, a new 64 at time 0 stops at 60 and lands between them; a note with a later onset
			// is simply appended.
			for (t=notes.size()-1; t>=0 && getNote(t).getTime()>=note.getTime() && getNote(t).getMidiNote()>note.getMidiNote() ; t--);
			notes.add(t+1, note);			
		}
	}
	
	/**
	 * Created on the first sort and shared by every track after that.
	 */
	private static Comparator comparatorNotesByTime = null;
	
	public void orderNotesByTime(){
		
		if (comparatorNotesByTime==null){
			comparatorNotesByTime = new Comparator (){
				public int compare(Object o1, Object o2) {					
					
					// Arguments that are not notes are logged and treated as equal instead of
					// throwing.
					if (!(o1 instanceof SimpleNote)){
						logger.severe("The first parameter is not a SimpleNote");
						return 0;
					} 
					if (!(o2 instanceof SimpleNote)){
						logger.severe("The second parameter is not a SimpleNote");
						return 0;
					} 
					SimpleNote ni1 = (SimpleNote)o1;
					SimpleNote ni2 = (SimpleNote)o2;
					// Ties on onset fall back to end time, then to MIDI note, e.g. two notes at 0
					// ending at 240 and 480 put the shorter one first.
					if (ni1.getTime()<ni2.getTime()) return -1;
					if (ni1.getTime()>ni2.getTime()) return 1;
					if (ni1.getEndTime()<ni2.getEndTime()) return -1;
					if (ni1.getEndTime()>ni2.getEndTime()) return 1;
					if (ni1.getMidiNote()<ni2.getMidiNote()) return -1;
					if (ni1.getMidiNote()>ni2.getMidiNote()) return 1;
					return 0;
				}
				
				public boolean equals(Object obj) {				
					return true;
				}
			};
		}
		
		// Collections.sort is stable, so notes equal on all three keys keep their previous order.
		Collections.sort(notes, comparatorNotesByTime);		
	}
}
