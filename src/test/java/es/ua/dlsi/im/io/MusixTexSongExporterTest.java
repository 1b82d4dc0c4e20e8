/*
 * An ESAC song exported to MusiXTeX through SongImportExportFactory (code 2), its written
 * pitches, durations and bars read back from the .tex text; and a two-voice song in 12/8.
 */
package es.ua.dlsi.im.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.ua.dlsi.im.formats.FormatConstants;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

public class MusixTexSongExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheEsacSongPitchesBarByBar() throws Exception {
        Song song = EsacImporterTest.importEsac(tmp.getRoot()).get(0);
        File tex = tmp.newFile("song.tex");
        SongImportExportFactory.createSongExporter(FormatConstants.MUSIXTEX).exportSong(tex, song);
        String text = Files.readString(tex.toPath());
        StringBuilder written = new StringBuilder();
        Matcher m = Pattern.compile("(\\\\bar)|\\\\(\\w+)\\{(\\.*[=^]'?[A-Za-z])\\}").matcher(text);
        while (m.find())
            if (m.group(1) == null)
                written.append(m.group(2)).append(m.group(3)).append(' ');
            else
                written.append("| "); // no empty bar before the first note
        // F major from the tonic F: F G A | C D | A G F | F, with c the C of octave 4
        assertEquals("qu=f qu=g qu=h | qu=j hu=k | qu=h qu=g qu=f | hu.=f", written.toString().trim());
        assertTrue(text.contains("\\generalmeter{\\meterfrac{3}{4}}"));
    }

    @Test
    public void writesTwoVoicesOnTwoStaffsBarByBarWithATwoDigitMeter() throws Exception {
        Song song = new Song();
        song.setResolution(480);
        song.addMetaelement(new Meter(480, 0, 12, 8));
        for (int pitch : new int[] {67, 60}) { // each voice a dotted whole in bars 1 and 2
            Voice voice = song.addVoice();
            voice.addNote(new Note(voice, 0, pitch, 2880));
            voice.addNote(new Note(voice, 2880, pitch, 2880));
        }
        song.constructNotatedVersion(IMConstants.FIG_16th);
        String text = new MusixTexSongExporter().exportMusixTex(song).toString();
        assertTrue(text.contains("\\generalmeter{\\meterfrac{12}{8}}"));
        // each bar holds staff 1 (G4, g), a | and staff 2 (C4, c)
        assertTrue(text.contains("\\NOTEs\\wh{.=g}|\\wh{.=c}\\en\\bar%\n\\NOTEs\\wh{.=g}|\\wh{.=c} \\en%"));
    }
}
