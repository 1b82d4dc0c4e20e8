/*
 * A song held as an ordered list of tracks that share one resolution and title, optionally tied to
 * the file name it came from. Adding a track sets the track's song reference to this sequence, so
 * each added track can reach its song. Queries find a track by MIDI channel, by note count or as
 * the single melodic track, and sortNotes reorders every track's notes by time.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

import java.util.Vector;

public class SimpleSequence {

	
	protected String title;	
	protected Vector<SimpleTrack> voices;
	
	protected int resolution;
	
	private String sourceFileName;

	public int getResolution() {
		return resolution;
	}
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}
	
	public SimpleSequence() {
		super();
		voices = new Vector<SimpleTrack>();
	}
	
	public void addVoice(SimpleTrack sv){
		sv.setSong(this);
		voices.add(sv);
	}
	
	
	public SimpleTrack addVoice(){
		SimpleTrack sv = new SimpleTrack();
		sv.setSong(this);
		voices.add(sv);
		return sv;
	}
	
	
	public int getNumVoices(){
		return voices.size();
	}
	
	public SimpleTrack getVoice (int v ) throws IMException{
		if (v<0) throw new IMException("Cannot get a negative voice");
		if (v>=voices.size()) throw new IMException("Cannot get the voice "+v+", there are only "+voices.size());
		return voices.get(v);
	}
	 
	/**
	 * Returns the internal list itself, so changes made by the caller alter this sequence.
	 */
	public Vector getVoices (){
		return voices;
	}
	
	public void setTitle(String title){
		this.title = title;
	}


	public String getTitle() {
		return title;
	}
	
	
	/**
	 * The index goes straight to Vector.remove, which throws ArrayIndexOutOfBoundsException for an
	 * index outside the list.
	 */
	public void deleteVoice(int v){
		voices.remove(v);
	}
	
	public int getVoiceIndexWithMidiChannel(int number ) throws IMException{
		for (int c=0; c<voices.size(); c++){
			if (getVoice(c).getMidiChannel()==number )return c;
		}
		throw new IMException("Voice with MIDI channel "+number+" not found");
	}
	
	public SimpleTrack getUniqueVoice() throws IMException{
		return getUniqueVoice(3);
	}
	
	/**
	 * Scans the tracks in order. The first track, or any track with more than threshold notes,
	 * becomes the candidate and its count is kept; a later track with more than threshold notes
	 * throws if the candidate already had more than threshold. With threshold 3, counts 0, 10, 2
	 * return the second track, while counts 10, 8 throw.
	 */
	public SimpleTrack getUniqueVoice(int threshold) throws IMException{
		int c;
		SimpleTrack ret=null;
		int numVoicesNonEmpty=0;
		for (c=0; c<voices.size(); c++){
			SimpleTrack v = voices.get(c);
			if (numVoicesNonEmpty>threshold && ret!=null && v.getNumNotes()>threshold) {
				throw new IMException("This song has more than a track with voices: "+ret.toString()+" and "+v.toString());				
			}
			if ( v.getNumNotes()>threshold || ret==null){
				ret = v;
				numVoicesNonEmpty = v.getNumNotes();
			}
		}
		if ( ret==null) {
			throw new IMException("The song has not any voice");			
		}		
		return ret;
	}
	
	/**
	 * Returns the index of the first track with at least minNumberNotes notes; it throws when none
	 * qualifies, including when there are no tracks.
	 */
	public int getFirstNonEmptyVoiceNumber(int minNumberNotes) throws IMException{
		for (int c=0; c<getNumVoices(); c++){
			if (getVoice(c).getNumNotes()>=minNumberNotes) return c;
		}
		throw new IMException("Cannot get a non empty voice!");
	}
	public final String getSourceFileName() {
		return sourceFileName;
	}
	public final void setSourceFileName(String sourceFileName) {
		this.sourceFileName = sourceFileName;
	}
	
	
	public void sortNotes(){
		for (int c=0; c<voices.size(); c++){
			SimpleTrack sv  = voices.get(c);
			sv.orderNotesByTime();
			
		}		
	}
	
	public int getNumNotes(){
		int total = 0;
		for (int c=0; c<voices.size(); c++){			
			total +=voices.get(c).getNumNotes();
		}
		return total;
		
	}
	
}
