/*
 * Holds an event onset as a non-negative time value; setTime rejects negative values with an
 * unchecked exception.
 */
package es.ua.dlsi.im.model;

public class TimedElement {
	
	private long time;

	public long getTime() {
		return time;
	}
	public void setTime(long nt) {
		if (nt<0) throw new RuntimeException("Invalid event: negative onset : "+nt);		
		this.time = nt;
	}
}
