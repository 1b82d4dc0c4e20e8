/*
 * An ESAC collection read by EsacImporter.importSongs into EsacSongs (meter, key, phrases,
 * bars, notes).
 */
package es.ua.dlsi.im.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ua.dlsi.im.formats.EsacSong;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Phrase;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

public class EsacImporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two songs: F major in 3/4, two lines (phrases) of two bars each; D major in 2/4, one line. */
    static final String ESAC = "TESTS\nCUT[Erstes]\nKEY[T0001 08 F 3/4]\n"
            + "MEL[1_ 2_ 3_  5_ 6__\n    3_ 2_ 1_  1__. //] >>\n\n"
            + "TESTS\nCUT[Zweites]\nKEY[T0002 04 D 2/4]\nMEL[1 2  3 0 //] >>\n";

    static Vector<Song> importEsac(File dir) throws Exception {
        File file = new File(dir, "songs.sm");
        Files.writeString(file.toPath(), ESAC);
        return new EsacImporter().importSongs(file);
    }

    /** "pitch/octave@bar" for each notated note ("r@bar" for a rest); octave 5 holds MIDI 60, ESAC's middle C. */
    static String notes(Vector group) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object o : group) {
            NotatedNote n = (NotatedNote) o;
            sb.append(n.isSilence() ? "r" : n.getFoldedPitch() + "/" + n.getOctave());
            sb.append('@').append(n.getMeasure().getNumber()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void importsSongsWithKeyMeterPhrasesAndBars() throws Exception {
        Vector<Song> songs = importEsac(tmp.getRoot());
        assertEquals(2, songs.size());

        EsacSong first = (EsacSong) songs.get(0);
        assertEquals("Erstes", first.getTitle());
        assertEquals("T0001", first.getID());
        Meter meter = (Meter) first.getMetaelements(Meter.class).get(0);
        assertEquals(3, meter.getNumerator());
        assertEquals(4, meter.getDenominator());
        assertEquals(5, ((KeyChange) first.getMetaelements(KeyChange.class).get(0)).getKey());
        Voice voice = first.getVoice(0);
        // degrees are sung from the tonic F: 1 2 3 5 6 = F G A C D, the last two an octave up
        assertEquals("5/5@1 7/5@1 9/5@1 0/6@2 2/6@2 9/5@3 7/5@3 5/5@3 5/5@4", notes(voice.getNotatedNotes()));
        assertEquals(4, voice.getNumNotatedMeasures());
        Field field = Voice.class.getDeclaredField("phrases");
        field.setAccessible(true);
        Vector phrases = (Vector) field.get(voice);
        assertEquals(2, phrases.size());
        assertEquals("5/5@1 7/5@1 9/5@1 0/6@2 2/6@2", notes(((Phrase) phrases.get(0)).getNotatedNotes()));
        assertEquals("9/5@3 7/5@3 5/5@3 5/5@4", notes(((Phrase) phrases.get(1)).getNotatedNotes()));
        assertEquals(3L * first.getResolution(), voice.getNotatedNote(8).getDuration()); // 1__. = dotted half

        EsacSong second = (EsacSong) songs.get(1);
        assertEquals(2, ((KeyChange) second.getMetaelements(KeyChange.class).get(0)).getKey());
        assertEquals("2/5@1 4/5@1 6/5@2 r@2", notes(second.getVoice(0).getNotatedNotes()));
    }
}
