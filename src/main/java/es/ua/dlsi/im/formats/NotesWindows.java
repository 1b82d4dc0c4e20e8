/*
 * Splits a note list into consecutive windows, each spanning numberOfMeasures measures of the
 * first note's song, and places each note in the window where its start time falls.
 */
package es.ua.dlsi.im.formats;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;

import java.util.Vector;

public class NotesWindows {
	public static Vector [] getWindows (Vector notes, int numberOfMeasures) throws IMException, NoMeterException
	{
		if (notes == null || notes.size()==0)
			throw new IMException ("The notes array is null or empty");
		SimpleNote nota = (SimpleNote) notes.get(0);
		SimpleNote nota2 = (SimpleNote)  notes.get(notes.size()-1);
		long tiempoVentana = ((Song) nota.getVoice().getSong()).getMeasureDuration()*numberOfMeasures;
		// With a window of 100 and a last end time of 250, integer division gives 2, so 3 windows
		// are made.
		Vector resultado[] = new Vector [1+(int) Math.ceil(nota2.getEndTime()/tiempoVentana)];
		for (int i = 0; i < resultado.length;i++)
			resultado [i] = new Vector();
		for (int i = 0; i < notes.size();i++)
		{
			nota = (SimpleNote) notes.get(i);
			resultado[(int)(nota.getTime()/tiempoVentana)].add(nota);
		}
		return resultado;
}

}
