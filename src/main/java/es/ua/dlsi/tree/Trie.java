package es.ua.dlsi.tree;

import es.ua.dlsi.im.pr.Sequence;
import es.ua.dlsi.tree.im.suffixtree.TrieKey;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is a container for Sequence generated from strings.
 */
public class Trie extends  Tree{
   
    protected Hashtable mappedChildren;

    public Trie(Tree newParent) {
        super(newParent);
        mappedChildren = new Hashtable();
    }
    
    public Trie() {
        super(null);
        TrieKey nodeKey;
        nodeKey = new TrieKey(null);
        this.setKey(nodeKey);
        mappedChildren = new Hashtable();
    }

    /**
     * Inserts a string from a position in the trie.
     * @param maxSuffixLength the maximum depth of the nodes
     * @param seq the string, it may be a char array with quotation (Object),
     * or any other structure (graphs).
     * @param idx the position of the string
     * @throws TreeException if operation failed
     */
    protected void insert(int maxSuffixLength, Sequence seq, int idx) throws TreeException {
        this.insert(maxSuffixLength, seq, idx, 0);
    }
    
    public void insert(Sequence seq) throws TreeException {
        this.insert(seq.length(), seq, 0);
    }
    
    /**
     * Inserts a string from a position in the trie.
     * @param max_length the maximum depth of the nodes
     * @param seq the string, it may be a char array with quotation (Object),
     * or any other structure (graphs).
     * @param idx the position of the string
     * @param depth the current depth
     * @throws TreeException if operation failed
     */
    public void insert(int max_length, Sequence seq, int idx, int depth)
            throws TreeException {

        if (depth < max_length && idx < seq.length()) {
            Trie node;
            
            if (isLeaf()) {
                // create a new child int the trie.
                node = this.addChild(new TrieKey(seq.get(idx)));
            } else {
                // search the child with the same prefix
                node = this.getChild(seq.get(idx));   
                // if do not exists a child with the current first char...create
                if (node == null) {
                    node = this.addChild(new TrieKey(seq.get(idx)));
                    
                } else {
                    ((TrieKey) node.getKey()).incCounter();
                }
            }
                        
            // continue inserting from child.
            node.insert(max_length, seq, idx + 1, depth + 1);
        }
    }
    
    
   /**
     * Inserts a string in reverse order in the trie.
     * @param str the string, it may be a char array with quotation (Object),
     * or any other structure (graphs).
     * @throws TreeException if operation failed
     */
    public void insertInverted(Sequence str) throws TreeException {
        this.insertInverted(str, str.length() -1);
    }
    
    /**
     * Inserts a string in reverse order in the trie, starting backwards from a position.
     * @param str the string, it may be a char array with quotation (Object),
     * or any other structure (graphs).
     * @param idx the position of the string
     * @throws TreeException if operation failed
     */
    public void insertInverted(Sequence str, int idx) throws TreeException {
        
        if (idx >=0) {
            Trie node;
            
            if (isLeaf()) {
                // create a new child int the trie.
                node = this.addChild(new TrieKey(str.get(idx)));                
            } else {
                // search the child with the same prefix
                node = this.getChild(str.get(idx));
                
                // if do not exists a child with the current first char...create
                if (node == null) {
                    node = this.addChild(new TrieKey(str.get(idx)));
                } else {
                    ((TrieKey) node.getKey()).incCounter();
                }
            }
            
            // continue inserting from child.
            node.insertInverted(str, idx - 1);
        }
    }
    
    private Trie getChild(Object elem) {
        Object tmp = mappedChildren.get(elem.toString());
        if (tmp == null)
            return null;
        else
            return (Trie)tmp;
    }
    
    protected Trie addChild(TrieKey key) throws TreeException {
        Trie newChild = new Trie(this);
        newChild.setKey(key);
        this.addChild(newChild);
        mappedChildren.put(key.getLabel().toString(), newChild);
        return newChild;
    }
    
    public Vector getPathsVisitedMoreThan(int num) {
        Vector paths = new Vector();
        this.getPathsVisitedMoreThan(paths, new Vector(), num);
        return paths;
    }
    
    public Vector getPaths() {
        Vector paths = new Vector();
        this.getPathsVisitedMoreThan(paths, new Vector(), -1);
        return paths;
    }
    
    private boolean getPathsVisitedMoreThan(Vector paths, Vector currentPath, int num) {
        int i;
        boolean visited = false;
        boolean end = true;
        if (this.isRoot() || ((TrieKey)this.getKey()).getCounter() > num) {
            
            currentPath = (Vector)currentPath.clone();
            if (((TrieKey)this.getKey()).getLabel() != null)
                currentPath.add(((TrieKey)this.getKey()).getLabel());
            
            visited = true;
            
            int numChilds = this.getNumChildren();
            for (i=0;i<numChilds; i++) {
                boolean someChilds = ((Trie)getChild(i)).getPathsVisitedMoreThan(paths, currentPath, num);
                end = end && !someChilds;
            }
            
            if (end) {
                paths.add(currentPath);
            }
        }
        
        return visited;
    }
    
    public void removeTreesVisitedLessThan(int num) {
        for(int i=this.getNumChildren()-1; i>=0; i--) {
            Trie child = (Trie)getChild(i);
            TrieKey key = (TrieKey)child.getKey();
            if (key.getCounter() < num) {
                mappedChildren.remove(key.getLabel().toString());
                this.removeChild(i);
            } else {
                child.removeTreesVisitedLessThan(num);
            }
        }
    }
}
