package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.Measure;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.SimpleTrack;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;

import java.util.Vector;

/**
 * This class transform a tree into a Song. The
 * concrete song to transform the tree is created
 * at the transformation time
 */
public class TreeSong2Song
{
	/**
	 * TODO javadoc: Keep in mind that this voice may belong to another song
	 * @param tree
	 * @param targetSong The target song which the tree will be transformed
	 * @return the SimpleTrack created in the target song which contains the data of the tree
	 * @throws IMException
	 * @throws NoMeterException
	 */
	public SimpleTrack convertTree2Voice(TreeSong tree, Song targetSong) throws IMException, NoMeterException
	{
		/*
		 * Create the voice in the target song
		 */
		Voice auxVoice = targetSong.addVoice();
		time = 0;

		for (int measureNumber = 0; measureNumber < tree.getNumChildren(); measureNumber++)
		{
			Vector notes = new Vector();
			traverseTree((TreeSong) tree.getChild(measureNumber), notes, auxVoice);
			
			long notatedNotesDuration = 0;
			NotatedNote[] notesArray = new NotatedNote[notes.size()];
			
			
			/*
			 * Count the number of NotatedNotes and convert them into an array
			 */
			for (int i = 0; i < notesArray.length; i++) {
				notesArray[i] = (NotatedNote) notes.get(i);
				notatedNotesDuration += notesArray[i].getDuration();
			}
			
			auxVoice.addMeasureAndNotes(new Measure(measureNumber + 1, targetSong.getMeasureDuration(), notesArray));
			
		}
		
		return auxVoice;
	}

	
	/**
	 * This method does a preorder traverse of the tree creating a NotatedNote
	 * for each leaf (but the root) and adding it to a vector
	 * @param tree
	 * @param measureNotes
	 * @param voice
	 * @throws IMException 
	 */
	private void traverseTree(TreeSong tree, Vector measureNotes, Voice voice) throws IMException
	{
		if (tree.isEmpty())
			return;
		
		/*
		 * Treat the leaves (but the root) and nodes
		 */
		if (tree.isLeaf() && !tree.isRoot())
		{
			TreeSongKey songKey = (TreeSongKey) tree.getKey();

			// convert the leaf key into a NotatedNote whose figure depends on the level
			NotatedNote notatedNote = new NotatedNote(voice, time, songKey.getNotatedNote().getOctave(), songKey.getNotatedNote().getFoldedPitch(), IMConstants.FIGURES[tree.getLevel() - 1], 0);
			measureNotes.add(notatedNote);	
			time += notatedNote.getDuration();
			
			return;
		}
				
		int nbChildren = tree.getNumChildren();
		for (int i = 0; i < nbChildren; i++)
			traverseTree((TreeSong) tree.getChild(i), measureNotes, voice);
	}
	
	private long time;

	
}
