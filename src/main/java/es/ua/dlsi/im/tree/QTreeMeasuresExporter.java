package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.io.ExportException;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.TreeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class QTreeMeasuresExporter
{
	/**
	 * Exports a set of measures associated with a voice of the song.
	 * The export consists of a LaTeX file which contains the trees
	 * of the measures of a voice of the song.
	 * 
	 * @param file file to be generated. It will be overwritten if exists
	 * @param song song owning the voice to be exported
	 * @param firstMeasure number of the measure to start extracting trees
	 * @param lastMeasure number of the measure to end extracting trees
	 * @param title text written at the beginning of the document
	 * @throws FileNotFoundException
	 * @throws ExportException
	 * @throws IMException
	 * @throws TreeException
	 * @throws ExportTreeException 
	 */
	public void exportVoiceMeasures (File file, TreeSong song, int firstMeasure, int lastMeasure, String title) throws FileNotFoundException, ExportException, IMException, TreeException, ExportTreeException
	{	
		QTreeExporter qtreeExporter = new QTreeExporter();
		PrintStream printStream = new PrintStream(new FileOutputStream(file));
		
		
		try
		{
			printStream.println("\\documentclass[landscape]{article}");
			printStream.println(qtreeExporter.latexDeclarations());
			printStream.println("\\begin{document}");
			printStream.println(title);
			printStream.println(exportVoiceMeasures(song, firstMeasure, lastMeasure, null));
			printStream.println("\\end{document}");
			printStream.close();
		}
		catch (ExportTreeException e)
		{
			printStream.close();
			throw e;
		}
		
		

	}
	
	/**
	 * Exports a set of measures associated with a voice of the song.
	 * The export consists of a set of LaTeX figure environments which contains the trees
	 * of the measures of a voice of the song.
	 * 
	 * @param voice tree whose children are the measures to be exported
	 * @param firstMeasure number of the measure to start extracting trees
	 * @param lastMeasure number of the measure to end extracting trees
	 * @param title text prepended to each caption
	 * @throws FileNotFoundException
	 * @throws ExportException
	 * @throws IMException
	 * @throws TreeException
	 * @throws ExportTreeException 
	 */
	public StringBuffer exportVoiceMeasures (TreeSong voice, int firstMeasure, int lastMeasure, String title) throws FileNotFoundException, ExportException, IMException, TreeException, ExportTreeException
	{	
		if (title == null)
			title = ""; //$NON-NLS-1$
		
		QTreeExporter qTreeExporter = new QTreeExporter();
		
		StringBuffer strBuffer = new StringBuffer();
		
		try 
		{
			for (int i = firstMeasure; i <= lastMeasure; i++)
			{
				strBuffer.append("\\begin{figure}\n"); //$NON-NLS-1$

				/* adding caption */
				strBuffer.append("\\caption{" + title + " MEASURE no." + i + "}\n"); //$NON-NLS-1$ //$NON-NLS-2$

				strBuffer.append(qTreeExporter.exportSubTree(voice.getChild(i - firstMeasure)));
				strBuffer.append("\\qobitree"); //$NON-NLS-1$

				strBuffer.append('\n');

				strBuffer.append("\\end{figure}\n"); //$NON-NLS-1$
			}
			
			return strBuffer;
		}
		catch (ExportTreeException e)
		{
			throw e;
		}
			
			
	
	}

}
