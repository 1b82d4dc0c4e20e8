/*
 * Static recursive walks over an ITree that report nodes to an ITraversalVisitor and skip empty
 * trees. Preorder and postorder bracket each subtree with startTree and endTree and differ only in
 * visiting the key before or after the children. The leaves walk calls only visitKey, on nodes
 * without children.
 */
package es.ua.dlsi.tree;

import java.util.Iterator;

public final class TreeTraversal {
    public static void preorderTraversal(ITree tree, ITraversalVisitor visitor) throws TreeException {
        // A depth limit of Integer.MAX_VALUE prunes nothing in practice.
        preorderTraversal(tree,visitor,0,Integer.MAX_VALUE);
    }

    public static void preorderTraversal(ITree tree, ITraversalVisitor visitor, int level, int maxLevel) throws TreeException {
        // The root is level 0 and a subtree deeper than maxLevel is skipped whole, e.g. maxLevel 1
        // visits only the root and its children.
        if(!tree.isEmpty() && level<=maxLevel) {
            visitor.startTree();
            visitor.visitKey(tree.getKey());
            Iterator it = tree.getChildrenIterator();
            while(it.hasNext()) {
                preorderTraversal((ITree)it.next(),visitor,level+1,maxLevel);
            }
            visitor.endTree();
        }
    }

    public static void postorderTraversal(ITree tree, ITraversalVisitor visitor) throws TreeException {
        if(!tree.isEmpty()) {
            visitor.startTree();
            Iterator it = tree.getChildrenIterator();
            while(it.hasNext()) {
                postorderTraversal((ITree)it.next(), visitor);
            }
            visitor.visitKey(tree.getKey());
            visitor.endTree();
        }
    }

    public static void leavesTraversal(ITree tree, ITraversalVisitor visitor) throws TreeException {
        if(!tree.isEmpty()) {
            // Leaves are found by child count, not by isLeaf.
            if(tree.getNumChildren()==0) {
                visitor.visitKey(tree.getKey());
            } else {
                Iterator it = tree.getChildrenIterator();
                while(it.hasNext()) {
                    leavesTraversal((ITree)it.next(),visitor);
                }
            }

        }
    }
}
