/*
 * Writes a Song as a type-1 standard MIDI file with javax.sound.midi: a conductor track with the
 * meter, key signature and tempo meta events, then a track per voice with its name and notes.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Tempo;
import es.ua.dlsi.im.model.Voice;

import java.io.File;
import java.io.IOException;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Exports a song to a type-1 MIDI file at the song resolution. Rests are not written.
 */
public class MidiSongExporter implements ISongExporter {

    /** The drums channel (10 when counting from 1) */
    private static final int DRUMS_CHANNEL = 9;

    /** Velocity written for the notes without one (velocity 0) */
    private static final int DEFAULT_VELOCITY = 64;

    /**
     * Export the song with its meters, key changes and tempos. Notes without channel go to channel 0.
     * @param file the file name.
     * @param song the song.
     */
    public void exportSong(File file, Song song) throws ExportException {
        try {
            MidiSystem.write(createSequence(song, new int[0], true), 1, file);
        } catch (InvalidMidiDataException | IOException | IMException ex) {
            throw new ExportException(ex);
        }
    }

    /**
     * Export the song with its meters, a key signature and a tempo at tick 0 in place of its key changes and
     * tempos, the notes of the percussion voices on the drums channel.
     * @param file the file name.
     * @param song the song.
     * @param percussionVoices the indexes of the voices written on the drums channel
     * @param keySignature the key signature (sharps positive, flats negative), written as major
     * @param tempo the tempo in quarter notes per minute
     */
    public void exportSong(File file, Song song, int[] percussionVoices, int keySignature, int tempo) throws ExportException {
        try {
            Sequence sequence = createSequence(song, percussionVoices, false);
            Track conductor = sequence.getTracks()[0];
            conductor.add(createMetaEvent(IMidiConstants.KEY_SIGNATURE, new byte[] {(byte) keySignature, 0}, 0));
            conductor.add(createMetaEvent(IMidiConstants.TEMPO, tempoData(60000000 / tempo), 0));
            MidiSystem.write(sequence, 1, file);
        } catch (InvalidMidiDataException | IOException | IMException ex) {
            throw new ExportException(ex);
        }
    }

    /**
     * Builds the sequence: the conductor track with the meters (and the key changes and tempos when asked),
     * then a track per voice.
     */
    private Sequence createSequence(Song song, int[] percussionVoices, boolean keysAndTempos) throws InvalidMidiDataException, IMException {
        Sequence sequence = new Sequence(Sequence.PPQ, song.getResolution());
        Track conductor = sequence.createTrack();
        for (Object metaelement : song.getMetaelements()) {
            if (metaelement instanceof Meter) {
                Meter meter = (Meter) metaelement;
                byte[] data = {(byte) meter.getNumerator(), (byte) Integer.numberOfTrailingZeros(meter.getDenominator()), 24, 8};
                conductor.add(createMetaEvent(IMidiConstants.METER, data, meter.getTime()));
            } else if (keysAndTempos && metaelement instanceof KeyChange) {
                KeyChange keyChange = (KeyChange) metaelement;
                byte[] data = {(byte) keyChange.getFifths(), (byte) (keyChange.getMode() == 'm' ? 1 : 0)};
                conductor.add(createMetaEvent(IMidiConstants.KEY_SIGNATURE, data, keyChange.getTime()));
            } else if (keysAndTempos && metaelement instanceof Tempo) {
                Tempo tempo = (Tempo) metaelement;
                conductor.add(createMetaEvent(IMidiConstants.TEMPO, tempoData(tempo.getMicrosecondsPermidiQuarters()), tempo.getTime()));
            }
        }

        for (int i = 0; i < song.getNumVoices(); i++) {
            Voice voice = song.getVoice(i);
            Track track = sequence.createTrack();
            if (voice.getName() != null)
                track.add(createMetaEvent(IMidiConstants.TRACK_NAME, voice.getName().getBytes(), 0));
            boolean percussion = false;
            for (int percussionVoice : percussionVoices)
                percussion |= percussionVoice == i;
            for (int j = 0; j < voice.getNumNotes(); j++) {
                Note note = voice.getNote(j);
                if (note.isSilence())
                    continue;
                int channel = percussion ? DRUMS_CHANNEL : Math.max(note.getMidiChannel(), 0);
                int velocity = note.getVelocity() > 0 ? note.getVelocity() : DEFAULT_VELOCITY;
                track.add(new MidiEvent(new ShortMessage(IMidiConstants.NOTEON, channel, note.getMidiNote(), velocity), note.getTime()));
                track.add(new MidiEvent(new ShortMessage(IMidiConstants.NOTEOFF, channel, note.getMidiNote(), 0), note.getEndTime()));
            }
        }
        return sequence;
    }

    private MidiEvent createMetaEvent(int type, byte[] data, long tick) throws InvalidMidiDataException {
        return new MidiEvent(new MetaMessage(type, data, data.length), tick);
    }

    /** @return the three bytes of a tempo meta event */
    private byte[] tempoData(long microsecondsPerQuarter) {
        return new byte[] {(byte) (microsecondsPerQuarter >> 16), (byte) (microsecondsPerQuarter >> 8), (byte) microsecondsPerQuarter};
    }
}
