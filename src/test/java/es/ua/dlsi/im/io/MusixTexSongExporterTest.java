/*
 * Job J8: an ESAC song exported to MusiXTeX through SongImportExportFactory (code 2), its written
 * pitches, durations and bars read back from the .tex text.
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

import es.ua.dlsi.im.model.Song;

public class MusixTexSongExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheEsacSongPitchesBarByBar() throws Exception {
        Song song = EsacImporterTest.importEsac(tmp.getRoot()).get(0);
        File tex = tmp.newFile("song.tex");
        SongImportExportFactory.createSongExporter(2).exportSong(tex, song);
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
        assertTrue(text.contains("\\generalmeter{\\meterfrac34}"));
    }
}
