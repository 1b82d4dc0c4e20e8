/*
 * Maps a FormatConstants value to a new exporter (MIDI or MUSIXTEX) or importer (MIDI or
 * MUSICXML_SIMPLE), printing an error and returning null for any other value.
 */
package es.ua.dlsi.im.io;

import es.ua.dlsi.im.formats.FormatConstants;

public class SongImportExportFactory {

	public static final ISongExporter createSongExporter(int format)
	{
		
		switch (format) {
		case FormatConstants.MIDI:
			return new MidiSongExporter();
		case FormatConstants.MUSIXTEX:
			return new MusixTexSongExporter();
		default:
			System.err.println("Error, incorrect type: " + format);			
		}
		return null;
	}
	
	public static final ISongImporter createSongImporter(int format)
	{
		switch (format) {
		case FormatConstants.MIDI:
			return new MidiSongImporter();
		case FormatConstants.MUSICXML_SIMPLE:
			return new SimpleMusicXMLImporter();
		default:
			System.err.println("Error, incorrect type: " + format);			
		}
		return null;
	}

}
