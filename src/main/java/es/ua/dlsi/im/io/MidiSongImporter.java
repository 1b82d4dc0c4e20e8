/*
 * Reads a standard MIDI file into a Song with javax.sound.midi: a voice per track (or one per
 * channel), notes in the file's ticks, and the meter, key signature, tempo and track name meta events.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Metaelement;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Tempo;
import es.ua.dlsi.im.model.Voice;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Imports a MIDI file into a song. By default each track becomes a voice (empty tracks too);
 * with {@link #setUseChannelsAsTracks(boolean)} the song gets 16 voices, voice i holding the notes of channel i.
 */
public class MidiSongImporter implements ISongImporter {

    /** The drums channel (10 when counting from 1) */
    private static final int DRUMS_CHANNEL = 9;

    /** True to build a voice per MIDI channel instead of a voice per track */
    private boolean useChannelsAsTracks = false;

    /**
     * @param useChannelsAsTracks true to build 16 voices, one per MIDI channel, instead of one per track
     */
    public void setUseChannelsAsTracks(boolean useChannelsAsTracks) {
        this.useChannelsAsTracks = useChannelsAsTracks;
    }

    @Override
    public Song importSong(File file) throws ImportException {
        return importSong(file, false);
    }

    /**
     * Import the song from a MIDI file. The song resolution is the file's ticks per quarter.
     * @param file the file name
     * @param skipDrums true to leave out the notes of the drums channel
     * @return The imported song.
     */
    public Song importSong(File file, boolean skipDrums) throws ImportException {
        try {
            Sequence sequence = MidiSystem.getSequence(file);
            Song song = new Song();
            song.setSourceFileName(file.getAbsolutePath());
            song.setResolution(sequence.getResolution());
            Track[] tracks = sequence.getTracks();
            Voice[] voices = new Voice[useChannelsAsTracks ? 16 : tracks.length];
            for (int i = 0; i < voices.length; i++)
                voices[i] = song.addVoice();

            Vector<Note> notes = new Vector<Note>();
            Vector<Metaelement> metaelements = new Vector<Metaelement>();
            for (int t = 0; t < tracks.length; t++)
                readTrack(song, tracks[t], useChannelsAsTracks ? null : voices[t], voices, skipDrums, notes, metaelements);

            // stable sorts: notes by onset then pitch, meta events by time
            Collections.sort(notes, (a, b) -> a.getTime() != b.getTime() ? Long.compare(a.getTime(), b.getTime()) : a.getMidiNote() - b.getMidiNote());
            for (Note note : notes)
                note.getVoice().addNote(note);
            Collections.sort(metaelements, (a, b) -> Long.compare(a.getTime(), b.getTime()));
            for (Metaelement metaelement : metaelements)
                song.addMetaelement(metaelement);
            return song;
        } catch (InvalidMidiDataException | IOException | IMException ex) {
            throw new ImportException(ex);
        }
    }

    /**
     * Collects the notes and meta events of a track.
     * @param trackVoice the voice of the track, or null when the notes go to the voice of their channel
     */
    private void readTrack(Song song, Track track, Voice trackVoice, Voice[] channelVoices, boolean skipDrums,
                           Vector<Note> notes, Vector<Metaelement> metaelements) throws IMException {
        long[][] onsets = new long[16][128];
        int[][] velocities = new int[16][128]; // velocity of the sounding note, 0 for none
        boolean[] usedChannels = new boolean[16];
        String name = null;
        for (int i = 0; i < track.size(); i++) {
            long tick = track.get(i).getTick();
            MidiMessage message = track.get(i).getMessage();
            if (message instanceof ShortMessage) {
                ShortMessage shortMessage = (ShortMessage) message;
                int command = shortMessage.getCommand();
                int channel = shortMessage.getChannel();
                int key = shortMessage.getData1();
                if ((command != IMidiConstants.NOTEON && command != IMidiConstants.NOTEOFF) || (skipDrums && channel == DRUMS_CHANNEL))
                    continue;
                // a note-off, a note-on with velocity 0 or the same key struck again ends the sounding note
                if (velocities[channel][key] > 0) {
                    Voice voice = trackVoice != null ? trackVoice : channelVoices[channel];
                    notes.add(createNote(voice, onsets[channel][key], key, tick, channel, velocities[channel][key]));
                    usedChannels[channel] = true;
                    velocities[channel][key] = 0;
                }
                if (command == IMidiConstants.NOTEON && shortMessage.getData2() > 0) {
                    onsets[channel][key] = tick;
                    velocities[channel][key] = shortMessage.getData2();
                }
            } else if (message instanceof MetaMessage) {
                byte[] data = ((MetaMessage) message).getData();
                switch (((MetaMessage) message).getType()) {
                    case IMidiConstants.METER:
                        metaelements.add(new Meter(song.getResolution(), tick, data[0], 1 << data[1]));
                        break;
                    case IMidiConstants.KEY_SIGNATURE:
                        char mode = data[1] == 1 ? 'm' : 'M';
                        metaelements.add(new KeyChange(tick, KeyChange.getKeyFromKeySignature(data[0], mode), mode));
                        break;
                    case IMidiConstants.TEMPO:
                        metaelements.add(new Tempo(tick, ((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff)));
                        break;
                    case IMidiConstants.TRACK_NAME:
                        name = new String(data);
                        break;
                }
            }
        }
        // notes still sounding end with the track
        for (int channel = 0; channel < 16; channel++)
            for (int key = 0; key < 128; key++)
                if (velocities[channel][key] > 0) {
                    Voice voice = trackVoice != null ? trackVoice : channelVoices[channel];
                    notes.add(createNote(voice, onsets[channel][key], key, track.ticks(), channel, velocities[channel][key]));
                    usedChannels[channel] = true;
                }
        // the track name names the track voice, or the unnamed voices of the channels the track plays
        if (name != null) {
            if (trackVoice != null)
                trackVoice.setName(name);
            else
                for (int channel = 0; channel < 16; channel++)
                    if (usedChannels[channel] && channelVoices[channel].getName() == null)
                        channelVoices[channel].setName(name);
        }
    }

    private Note createNote(Voice voice, long on, int key, long off, int channel, int velocity) {
        Note note = new Note(voice, on, key, off - on, channel);
        note.setVelocity(velocity);
        return note;
    }
}
