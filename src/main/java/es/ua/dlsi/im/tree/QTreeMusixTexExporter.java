package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.io.ExportException;
import es.ua.dlsi.im.io.MusixTexSongExporter;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.TreeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class is a utility class to create latex documents which contain both a MusixTex
 * score and its corresponding qtree
 * 
 * @see MusixTexSongExporter
 * 
 */
public class QTreeMusixTexExporter
{
	/**
	 * Exports a song with a MusixTeX score and a tree corresponding to a voice
	 * of that score
	 * 
	 * @param file
	 * @param song
	 * @param trackNumber
	 * @throws FileNotFoundException
	 * @throws ExportException
	 * @throws ExportTreeException
	 * @throws IMException
	 * @throws TreeException
	 * @throws NoMeterException
	 * @see MusixTexSongExporter#exportMusixTex(Song)
	 */
	public void exportSongAndTree (File file, Song song, int trackNumber) throws FileNotFoundException, ExportException, ExportTreeException, IMException, TreeException, NoMeterException
	{
			
		TreeSong tree = new TreeSong(null);
		tree.populate(song.getVoice(trackNumber - 1), 1, song.getVoice(trackNumber - 1).getNumMeasures());
		
		MusixTexSongExporter musixTex = new MusixTexSongExporter();
		
		QTreeExporter qTex = new QTreeExporter();
		
		PrintStream out = new PrintStream(new FileOutputStream(file));
		out.println("\\documentclass{article}");
		out.println(musixTex.latexDeclarations());
		out.println(qTex.latexDeclarations());
		
		out.println("\\begin{document}");
		
		out.println(musixTex.exportMusixTex(song));
		
		out.println(qTex.exportQTree(tree));
		
		out.println("\\end{document}");
		out.close();
	}
}
