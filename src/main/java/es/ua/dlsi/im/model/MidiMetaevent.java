/*
 * Wraps a raw javax.sound.midi MidiMessage as a timed meta element. clone copies the time and a
 * clone of the message, so the copy does not share the message object with the original.
 */
package es.ua.dlsi.im.model;

import javax.sound.midi.MidiMessage;

public class MidiMetaevent extends Metaelement
{
    private MidiMessage sourceMessage;

    public final MidiMessage getSourceMessage() { return this.sourceMessage; }
    public final void setSourceMessage( MidiMessage pSourceMessage ) { this.sourceMessage = pSourceMessage; }

    public Object clone()
    {
        MidiMetaevent cc = new MidiMetaevent();
        cc.setTime(getTime());
        // A null message stays null in the copy.
        if (sourceMessage != null)
            cc.setSourceMessage((MidiMessage) sourceMessage.clone());
        return cc;
    }

}
