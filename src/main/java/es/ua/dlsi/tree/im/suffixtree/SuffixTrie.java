/*
 * Trie holding every suffix of a sequence, so each node's counter tells how often the path from
 * the root to it occurs, overlaps included.
 */
package es.ua.dlsi.tree.im.suffixtree;

import es.ua.dlsi.im.pr.Sequence;
import es.ua.dlsi.tree.TreeException;
import es.ua.dlsi.tree.Trie;

public class SuffixTrie extends Trie {
    
    public SuffixTrie(SuffixTrie parent) {
        super(parent);
    }
    
    public SuffixTrie() {
        super();
    }
    
    @Override
    public void insert(Sequence str) throws TreeException {
        this.insert(str.length(), str);
    }
    
    /**
     * Inserts the suffix starting at each index, cut to max_length symbols; a sequence of length 5
     * makes five insertions.
     */
    public void insert(int max_length, Sequence str) throws TreeException {
        for(int i=0; i<str.length(); i++)
            super.insert(max_length, str, i);
    }
    /**
     * Creates the child as a SuffixTrie node.
     */
    @Override
    protected SuffixTrie addChild(TrieKey key) throws TreeException {
        // Children must be SuffixTrie nodes, and registering the label string keeps getChild
        // lookups working.
        SuffixTrie newChild = new SuffixTrie(this);
        newChild.setKey(key);
        this.addChild(newChild);
        mappedChildren.put(key.getLabel().toString(), newChild);
        return newChild;
    }
   
}
