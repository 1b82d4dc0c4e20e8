/*
 * MIDI import per track, per channel, without drums, and MIDI export through the factory,
 * imported again, on files written here with javax.sound.midi; the writers are shared with the other
 * MIDI tests.
 */
package es.ua.dlsi.im.io;

import static org.junit.Assert.assertEquals;

import es.ua.dlsi.im.formats.FormatConstants;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Tempo;
import es.ua.dlsi.im.model.Voice;

import java.io.File;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MidiSongImportExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes one note as a NOTE_ON at tick on and a NOTE_OFF of velocity 0 at tick off;
     * MidiFileComparerTest imports it statically, so its signature is shared.
     */
    public static void note(Track track, int channel, int key, int velocity, long on, long off) throws Exception {
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, key, velocity), on));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, key, 0), off));
    }

    public static void meta(Track track, int type, long tick, int... data) throws Exception {
        // Each int is cast to byte, keeping its low 8 bits, so values up to 0xff and negative key
        // signatures both fit a meta payload.
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            bytes[i] = (byte) data[i];
        track.add(new MidiEvent(new MetaMessage(type, bytes, bytes.length), tick));
    }

    /** A one-track file at 4 ticks per quarter in 4/4: the key signature (when sharps is not null), then a quarter per pitch. */
    public static File melody(File file, Integer sharps, int... pitches) throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        // Time signature payload as the Standard MIDI File format lays it out: numerator 4,
        // denominator as the power of two 2 (a quarter), then 24 clocks per click and 8
        // thirty-seconds per quarter.
        meta(track, IMidiConstants.METER, 0, 4, 2, 24, 8);
        if (sharps != null)
            meta(track, IMidiConstants.KEY_SIGNATURE, 0, sharps, 0);
        for (int i = 0; i < pitches.length; i++)
            note(track, 0, pitches[i], 80, 4 * i, 4 * i + 4);
        MidiSystem.write(sequence, 1, file);
        return file;
    }

    /** "onset:key:duration:velocity" of each note of the voice */
    static String notes(Voice voice) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < voice.getNumNotes(); i++) {
            Note n = voice.getNote(i);
            sb.append(i == 0 ? "" : " ").append(n.getTime() + ":" + n.getMidiNote() + ":" + n.getDuration() + ":" + n.getVelocity());
        }
        return sb.toString();
    }

    /** Conductor track (3/4, B minor, 100 bpm), a piano track on channels 0 and 9 (drums), an empty track, a track on channel 1. */
    private File band() throws Exception {
        // 96 ticks per quarter, checked again after import as the song's resolution.
        Sequence sequence = new Sequence(Sequence.PPQ, 96);
        Track conductor = sequence.createTrack(), piano = sequence.createTrack();
        // This third track stays empty, yet per-track import still gives it a voice.
        sequence.createTrack();
        Track flute = sequence.createTrack();
        meta(conductor, IMidiConstants.METER, 0, 3, 2, 24, 8);
        // Two sharps with mode byte 1 (minor) read back as B minor.
        meta(conductor, IMidiConstants.KEY_SIGNATURE, 0, 2, 1);
        // The bytes 0x09 0x27 0xc0 make 600000 microseconds per quarter, which is 100 beats per
        // minute.
        meta(conductor, IMidiConstants.TEMPO, 0, 0x09, 0x27, 0xc0);
        meta(piano, IMidiConstants.TRACK_NAME, 0, 'p', 'n', 'o');
        note(piano, 0, 64, 70, 96, 192);
        // This C4 is ended by a NOTE_ON of velocity 0, which the importer has to read as a
        // note-off: its duration comes back as 96.
        piano.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        piano.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 0), 96)); // velocity 0 ends it
        // Channel 9 is the General MIDI drum channel; this drum note shares the piano track with
        // the channel-0 notes.
        note(piano, 9, 36, 100, 0, 48);
        note(flute, 1, 79, 60, 192, 288);
        File file = folder.newFile("band.mid");
        MidiSystem.write(sequence, 1, file);
        return file;
    }

    @Test
    public void importsPerTrackPerChannelAndWithoutDrums() throws Exception {
        File file = band();
        MidiSongImporter importer = (MidiSongImporter) SongImportExportFactory.createSongImporter(FormatConstants.MIDI);
        Song song = importer.importSong(file);
        assertEquals(96, song.getResolution());
        assertEquals(4, song.getNumVoices());
        assertEquals("", notes(song.getVoice(0)));
        // Per-track import puts both channels of the piano track into one voice, ordered by onset,
        // with velocities kept.
        assertEquals("0:36:48:100 0:60:96:90 96:64:96:70", notes(song.getVoice(1)));
        assertEquals("pno", song.getVoice(1).getName());
        assertEquals("", notes(song.getVoice(2)));
        assertEquals("192:79:96:60", notes(song.getVoice(3)));
        Meter meter = (Meter) song.getMetaelements(Meter.class).get(0);
        assertEquals(3, meter.getNumerator());
        assertEquals(4, meter.getDenominator());
        assertEquals("[Bm]", song.getMetaelements(KeyChange.class).toString());
        assertEquals(600000, ((Tempo) song.getMetaelements(Tempo.class).get(0)).getMicrosecondsPermidiQuarters());
        // With the second argument true the channel-9 note is dropped, leaving the two piano
        // notes.
        assertEquals("0:60:96:90 96:64:96:70", notes(importer.importSong(file, true).getVoice(1)));

        importer.setUseChannelsAsTracks(true);
        song = importer.importSong(file);
        // With channels as tracks there is one voice per MIDI channel, all 16, each at the index
        // of its channel.
        assertEquals(16, song.getNumVoices());
        assertEquals("0:60:96:90 96:64:96:70", notes(song.getVoice(0)));
        assertEquals("192:79:96:60", notes(song.getVoice(1)));
        assertEquals("0:36:48:100", notes(song.getVoice(9)));
        // The piano track's name lands on voice 9, the drum channel's voice, not on voice 0.
        assertEquals("pno", song.getVoice(9).getName());
        assertEquals("", notes(importer.importSong(file, true).getVoice(9)));
    }

    @Test
    public void exportsThroughTheFactoryAndImportsAgain() throws Exception {
        Song song = new MidiSongImporter().importSong(band());
        File out = folder.newFile("out.mid");
        SongImportExportFactory.createSongExporter(FormatConstants.MIDI).exportSong(out, song);
        Song again = new MidiSongImporter().importSong(out);
        assertEquals(96, again.getResolution());
        // The exporter writes a leading conductor track, so on re-import each original voice i
        // appears as voice i+1 and the track name moves to voice 2.
        assertEquals(5, again.getNumVoices()); // the conductor track comes first
        for (int i = 0; i < 4; i++)
            assertEquals(notes(song.getVoice(i)), notes(again.getVoice(i + 1)));
        assertEquals("pno", again.getVoice(2).getName());
        // Meter, key and tempo all survive the round trip; the meter prints as onset 0 with 3/4.
        assertEquals("[0:[3/4]]", again.getMetaelements(Meter.class).toString());
        assertEquals("[Bm]", again.getMetaelements(KeyChange.class).toString());
        assertEquals(600000, ((Tempo) again.getMetaelements(Tempo.class).get(0)).getMicrosecondsPermidiQuarters());
    }

    @Test
    public void fiveArgumentExportWritesDrumsKeyAndTempoSkipsRestsAndGivesAVelocity() throws Exception {
        Song song = new Song();
        song.setResolution(4);
        song.addMetaelement(new Meter(4, 0, 2, 4));
        song.addMetaelement(new KeyChange(0, 7, 'M'));
        Voice melody = song.addVoice(), drums = song.addVoice();
        melody.addNote(new Note(melody, 0, 63, 4));
        // A rest note of pitch -1; the re-imported voices hold nothing at tick 4.
        melody.addNote(new Note(melody, 4, -1, 4));
        // This note comes back in voice 3, the channel-3 voice, while the first melody note stays
        // on channel 0.
        melody.addNote(new Note(melody, 8, 70, 4, 3));
        drums.addNote(new Note(drums, 0, 38, 2));
        File out = folder.newFile("five.mid");
        // Voice 1 is listed in the array and comes back on channel 9; the -3 and 120 show up as
        // the key and tempo checked below.
        new MidiSongExporter().exportSong(out, song, new int[] {1}, -3, 120);

        MidiSongImporter importer = new MidiSongImporter();
        importer.setUseChannelsAsTracks(true);
        Song again = importer.importSong(out);
        // Each note comes back with velocity 64, whatever velocity the Note held.
        assertEquals("0:63:4:64", notes(again.getVoice(0)));
        assertEquals("8:70:4:64", notes(again.getVoice(3)));
        assertEquals("0:38:2:64", notes(again.getVoice(9)));
        // The G major key change of the song is replaced: -3 means three flats, read back as Eb
        // major.
        assertEquals("[EbM]", again.getMetaelements(KeyChange.class).toString());
        // 120 beats per minute is 60,000,000 / 120 = 500000 microseconds per quarter.
        assertEquals(500000, ((Tempo) again.getMetaelements(Tempo.class).get(0)).getMicrosecondsPermidiQuarters());
        assertEquals(2, ((Meter) again.getMetaelements(Meter.class).get(0)).getNumerator());
    }
}
