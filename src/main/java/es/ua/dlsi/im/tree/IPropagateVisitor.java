package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;

public interface IPropagateVisitor {
	/**
	 * Check if the two keys are equal
	 * 
	 * @param key1
	 * @param key2
	 */
	public boolean equalKeys(TreeSongKey key1, TreeSongKey key2) throws IMException;
}
