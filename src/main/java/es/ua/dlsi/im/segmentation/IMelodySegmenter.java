/*
 * Contract for splitting a Voice, returning the Note objects chosen by the segmenter.
 */
package es.ua.dlsi.im.segmentation;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Voice;

/**
 * 
 * Melody segmentator interface
 */
public interface IMelodySegmenter {
	public Note[] segmentate(Voice voice) throws IMException;
}
