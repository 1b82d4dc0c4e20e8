/*
 * A played note: an onset inherited from TimedElement, a MIDI note number, channel, velocity and a
 * duration in the same time units as the onset, plus a reference to its owning track. The duration
 * and channel setters validate their input and throw IMException; getEndTime derives the offset
 * from onset and duration.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

public class SimpleNote extends TimedElement {

	protected SimpleTrack voice;
	protected int midiNote;
	/**
	 * -1 means no channel has been set; setMidiChannel only accepts 0 to 15.
	 */
	protected int channel=-1;
	
	private int velocity;
	
	protected long duration;

	public SimpleNote() {
		
	}
	public SimpleNote(SimpleTrack sv){
		this.voice = sv;
	}
	
	public long getDuration(){
		return duration;
	}
	
	public int getMidiNote(){
		return midiNote;		
	}
	
	public int getMidiChannel(){
		return channel;
	}
	
	public void setDuration(long d) throws IMException{
		if (d==0) throw new IMException("The duration of a note cannot be 0");
		if (d<0) throw new IMException("The duration of a note cannot be negative: "+new Long(d).toString());
		this.duration = d;
	}
	
	public void setMidiNote(int mc){
		this.midiNote = mc;
	}
	
	public void setMidiChannel(int channel) throws IMException{
		if (channel<0 || channel>15)  throw new IMException("The channel must be in 0-15 range: "+new Integer(channel).toString());
		this.channel = channel;
	}
	public SimpleTrack getVoice() {
		return voice;
	}
	public void setVoice(SimpleTrack voice) {
		this.voice = voice;
	}	
	
	/**
	 * Onset plus duration, e.g. time 480 with duration 240 ends at 720.
	 */
	public long getEndTime(){
		return getTime()+getDuration();
	}
	
	
	public final int getVelocity() {
		return velocity;
	}
	public final void setVelocity(int velocity) {
		this.velocity = velocity;
	}
	
}
