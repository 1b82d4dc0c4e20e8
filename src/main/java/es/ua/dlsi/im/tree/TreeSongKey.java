package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.tree.IKey;

/**
 * This class represents the data stored in each node of the trees
 */
public class TreeSongKey implements IKey {
	public static final String [] NOTE_LABELS = {"C", "Cs", "D", "Ds", "E", "F", "Fs", "G", "Gs", "A", "As", "B"};
	/**
	 * The notated note represented in this node of the tree
	 */
	private NotatedNote notatedNote;

	/**
	 * The name of the rule applied to obtain this node after the propagation
	 */
	private String propagationRuleApplied = null;
	
	
	/**
	 * Creates an empty TreeSongKey
	 */
	public TreeSongKey()
	{
		notatedNote = null;
	}
	
	/**
	 * Creates a TreeSongKey containing a NotatedNote
	 * @param notatedNote
	 */
	public TreeSongKey(NotatedNote notatedNote)
	{
		this.notatedNote = notatedNote;
	}
	
	/**
	 * Returns the NotatedNote contained in this TreeSongKey
	 * @return
	 */
	public NotatedNote getNotatedNote()
	{
		return notatedNote;
	}
	
	/**
	 * Sets the NotatedNote contained in this TreeSongKey
	 * @param notatedNote
	 */
	public void setNotatedNote(NotatedNote notatedNote)
	{
		this.notatedNote = notatedNote;
	}
	
	/**
	 * Checks if this TreeSongKey is empty
	 * @return <code>true</code> if the currentNote is null; <code>false</code> otherwise
	 */
	public boolean isEmpty()
	{
		return notatedNote == null;
	}
	
	/**
	 * Checks if this TreeSongKey is a note (i.e. there is a currentNote)
	 * @return <code>true</code> if the currentNote is not null and is not a silence; <code>false</code> otherwise
	 */
	public boolean isNote()
	{
		return notatedNote != null && !notatedNote.isSilence();
	}
	
	/**
	 * Returns the last propagation rule applied to obtain this node
	 * @return the propagation rule applied to obtain this node; <code>null</code> if no propagation took place
	 */
	public final String getPropagationRuleApplied()
	{
		return propagationRuleApplied;
	}
	
	/**
	 * Sets the last propagation rule applied to obtain this node
	 * @param propagationRuleApplied
	 */
	public final void setPropagationRuleApplied(String propagationRuleApplied)
	{
		this.propagationRuleApplied = propagationRuleApplied;
	}
	

	/* (non-Javadoc)
	 * @see es.ua.dlsi.tree.IKey#getStringLabel()
	 */
	public String getStringLabel() {
		return toString();
	}


	/**
	 * This method simply returns <code>null</code>
	 *  
	 * @see es.ua.dlsi.tree.IKey#getColor()
	 */
	public String getColor() {
		return null;
	}
	
	/**
	 * Return <code>true</code> if this key holds no notated note
	 * 
	 * @return <code>true</code> if this has no information otherwise
	 *         <code>false</code>
	 */
	public boolean isEmptyLabel() {
		return (notatedNote == null);
	}

	/**
	 * This method is not implemented
	 */
	public IKey clone() {
		throw new UnsupportedOperationException();
	}
}
