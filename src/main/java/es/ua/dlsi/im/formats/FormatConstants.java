package es.ua.dlsi.im.formats;

/**
 * Importing and exporting formats that are supported
 *
 */
public final class FormatConstants {
    /* Types of exporting and importing formats */
    /** MIDI format */
    public static final int MIDI = 1;
	/** MUSIXTEX */
	public static final int MUSIXTEX = 2;
	/** MusicXML simple format */
	public static final int MUSICXML_SIMPLE = 3;
}
