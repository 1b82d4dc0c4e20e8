package es.ua.dlsi.im.io;

public class SongImportExportFactory {

	public static final ISongExporter createSongExporter(int format)
	{
		
		switch (format) {
		case 1: // MIDI
			return new MidiSongExporter();
		case 2: // MusiXTeX
			return new MusixTexSongExporter();
		default:
			System.err.println("Error, incorrect type: " + format);			
		}
		return null;
	}
	
	public static final ISongImporter createSongImporter(int format)
	{
		switch (format) {
		case 1: // MIDI
			return new MidiSongImporter();
		case 3: // MusicXML
			return new SimpleMusicXMLImporter();
		default:
			System.err.println("Error, incorrect type: " + format);			
		}
		return null;
	}

}
