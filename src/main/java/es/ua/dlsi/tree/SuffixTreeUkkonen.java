/*
 * Builds a suffix tree for a whole string with Ukkonen's online algorithm and exposes its nodes
 * through the ITree interface. Each node keeps its outgoing edges keyed by first character.
 * insertSequence, called on the root, first creates an auxiliary bottom node with a one-character
 * edge to the root for every character and makes it the root's suffix link. It then runs upDate
 * and canonize once per position to extend the active point. upDate adds leaves and wires suffix
 * links, using test_and_split to detect the end point or split an edge and canonize to walk down
 * edges. Edge labels are (left,right) index pairs into the string, so the same string must be
 * passed to every call and to show.
 */
package es.ua.dlsi.tree;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * <p>
 *  Title: SuffixTreeUkkonen
 * </p>
 *
 * <p>
 *  Description: SuffixTree creation. Implementation of the Ukkonen Algorithm: Online Suffix Tree construction
 * </p>
 */
public class SuffixTreeUkkonen implements ITree {

   /**
    * Set to false by addTransition; the isLeaf() method further down reads the branch map rather
    * than this flag.
    */
   private boolean isLeaf = true;

   /**
    * Suffix link followed by upDate; the root's link is the bottom node set in insertSequence, and
    * inner nodes get theirs while leaves are being added.
    */
   private SuffixTreeUkkonen sLink;
   private static final int INFINITY = (int) Float.POSITIVE_INFINITY;
   /**
    * Maps a one-character String holding an edge's first character to its _PairStrngST (label,
    * child). Putting the same character again replaces the edge, and as a Hashtable its iteration
    * order is not insertion order.
    */
   private Map branches;


   public SuffixTreeUkkonen () {
      branches = new Hashtable();

      sLink = null;
   }


   /********************************************************************/
   /**
    * _PairStrngST Class
    * It represents (_Strng,SuffixTree) pair tp)
    */
   public class _PairStrngST {
      /**
       * Edge label as an inclusive index range into the inserted string.
       */
      private _Strng fst;
      /**
       * Node this edge leads to.
       */
      private SuffixTreeUkkonen snd;

      _PairStrngST(_Strng fst, SuffixTreeUkkonen snd) {
         this.fst = fst;
         this.snd = snd;
      }
   }

   /**
    * An existing edge with the same first character is overwritten, which test_and_split relies on
    * when it shortens an edge during a split.
    */
   private void setBranch(char sline, _PairStrngST pair){
      char ssline[] = {sline};
      branches.put(new String(ssline), pair);
   }

   private _PairStrngST getBranch(char sline){
      char ssline[] = {sline};
      return (_PairStrngST)branches.get(new String(ssline));
   }
   /********************************************************************/

    /********************************************************************/
    /**
     * _PairSTInt Class
     * It represents SuffixTree,Int pair
     */
    public class _PairSTInt {
      SuffixTreeUkkonen fst;
      /**
       * Left index of the active string still to be matched below fst; the constructor rejects
       * negatives.
       */
      int snd;

      _PairSTInt(SuffixTreeUkkonen fst, int snd) throws SuffixTreeException {
         if (snd < 0)
            throw new SuffixTreeException("The _PairSTInt second param is < 0");
         this.fst = fst;
         this.snd = snd;
      }
   }
   /********************************************************************/

   /********************************************************************/
   /**
    * _PairBoolST Class
    * It represents (Boolean, SuffixTree) pair
    */
   public class _PairBoolST {
      /**
       * True when the current character already follows the active point (the end point), so no
       * leaf is added there.
       */
      boolean fst;
      SuffixTreeUkkonen snd;

      _PairBoolST(boolean fst, SuffixTreeUkkonen snd) {
         this.fst = fst;
         this.snd = snd;
      }
   }
   /********************************************************************/

   /********************************************************************/
   /**
    * addTransition
    * @param aleft int first index of the label
    * @param aright int last index of the label
    * @param d SuffixTreeUkkonen destination node
    * @param newString String whole sequence
    */
   private void addTransition(int aleft, int aright,
                              SuffixTreeUkkonen d,
                              String newString) throws SuffixTreeException{

      // The edge is keyed by its first character newString.charAt(aleft); the label itself is
      // stored only as indices.
      setBranch(newString.charAt(aleft), new _PairStrngST(new _Strng(aleft,aright), d));
      isLeaf = false;
   }
   /********************************************************************/

   /********************************************************************/
   /**
    * _Strng Class
    */
   public class _Strng {
      /**
       * Inclusive start and end; isEmptyStrng treats right < left, such as (3,2), as the empty
       * label.
       */
      private int left;
      private int right;

      _Strng(int aleft, int aright) throws SuffixTreeException {
         if (aleft < 0 || aright < 0) {
            throw new SuffixTreeException("_Strng, the value of aleft or aright is < 0"); 
         }
         left = aleft;
         right = aright;
      }

      boolean isEmptyStrng() {

         return (right < left);

      }
   }
   /********************************************************************/

   /********************************************************************/
   /**
    * test_and_split
    * aleft: left, aright: right, newChar: nextChar, newString: label
    * @return
    */
   private _PairBoolST test_and_split(SuffixTreeUkkonen s,
                                      int aleft, int aright,
                                      char newChar,
                                      String newString) throws SuffixTreeException {
      try {
         // Empty active string (aleft > aright): the point is node s itself, so it is the end
         // point exactly when s already has an edge starting with newChar.
         if (aleft > aright) {

            _PairStrngST branch = s.getBranch(newChar);

            return new _PairBoolST(branch != null, s);
         }
         else {
            // Non-empty: take the edge from s that starts with newString[aleft]; callers canonize
            // first, so the matched prefix ends inside this edge.
            _PairStrngST branch = s.getBranch(newString.charAt(aleft));
            SuffixTreeUkkonen ssNode = branch.snd;
            int newLabelLeft = branch.fst.left;
            int newLabelRight = branch.fst.right;

            // Compare newChar with the edge character right after the aright-aleft+1 already
            // matched; e.g. edge (4,9), aleft=2, aright=3 checks newString[6].
            if( newChar == newString.charAt( newLabelLeft + aright - aleft + 1) )
                return new _PairBoolST(true, s);

            else {

               // Split: the new inner node r takes the matched prefix, and the original child
               // hangs below r with the rest of the label.
               SuffixTreeUkkonen r = new SuffixTreeUkkonen();

               // Same first character, so this replaces s's old edge; e.g. (4,9) with two
               // characters matched becomes (4,5) to r and (6,9) from r.
               s.addTransition(newLabelLeft, newLabelLeft + aright - aleft, r, newString);
               r.addTransition(newLabelLeft + aright - aleft + 1, newLabelRight, ssNode, newString);

               return new _PairBoolST(false, r);
            }
         }
      }
      catch (SuffixTreeException ex2) {

         throw ex2;

      }
   }
   /********************************************************************/

   /********************************************************************/
   /**
    * canonize
    * aleft: left, aright: right, s: node
    * @return
    */
   private _PairSTInt canonize(SuffixTreeUkkonen s, int aleft, int aright, String newString)
                                                throws SuffixTreeException {

      // Empty active string is already canonical: s is the deepest explicit node.
      if (aright < aleft) {
         return new _PairSTInt(s, aleft);
      }
      else {
        _PairStrngST branch = s.getBranch(newString.charAt(aleft));
        SuffixTreeUkkonen ssNode = branch.snd;
        int newLabelLeft = branch.fst.left;
        int newLabelRight = branch.fst.right;

         // While the whole edge fits in the remaining active string (right-left+1 <=
         // aright-aleft+1), step to its child and advance aleft past it. Edges out of the bottom
         // node have length one, so from there one step reaches the root.
         while ( newLabelRight - newLabelLeft <= aright - aleft ){

            aleft = aleft + newLabelRight - newLabelLeft + 1;
            s = ssNode;

            // Once aleft passes aright the stale label values make the loop test false
            // (non-negative width against a negative one), ending the walk at a node.
            if (aleft <= aright) {
               branch = s.getBranch(newString.charAt(aleft));
               ssNode = branch.snd;
               newLabelLeft = branch.fst.left;
               newLabelRight = branch.fst.right;
            }
         }
         return new _PairSTInt(s, aleft);
      }
   }
   /********************************************************************/

   /********************************************************************/
   /**
    * upDate
    * aleft: left, aright: right, s: node, newString: label
    * @return
    */

   private _PairSTInt upDate(SuffixTreeUkkonen s,int aleft,int aright,
                             String newString) throws SuffixTreeException {

      // oldr starts as this root (insertSequence calls upDate on the root) and marks that no node
      // is yet waiting for a suffix link.
      SuffixTreeUkkonen oldr = this;
      // Test whether newString[aright] already follows the active point (s,(aleft,aright-1)); r is
      // s itself or a node split from an edge.
      _PairBoolST pairNodeBool = test_and_split(s, aleft, aright - 1, newString.charAt(aright), newString);
      boolean tripleBool = pairNodeBool.fst;
      SuffixTreeUkkonen r = pairNodeBool.snd;

      while ( !tripleBool ) {

         // New leaf for the suffix starting here; its label runs to the last index because the
         // whole string is known in advance.
         r.addTransition(aright, newString.length() - 1, new SuffixTreeUkkonen(), newString);
         // The node handled in the previous round links to the node r handled now.
         if (oldr != this) {

            oldr.sLink = r;
         }

         oldr = r;
         // Move to the next shorter suffix through s's suffix link and canonize the same active
         // string from there.
         _PairSTInt pairNodeInt = canonize(s.sLink, aleft, aright - 1, newString);
         s = pairNodeInt.fst;
         aleft = pairNodeInt.snd;

         pairNodeBool = test_and_split(s, aleft, aright - 1, newString.charAt(aright), newString);
         tripleBool = pairNodeBool.fst;
         r = pairNodeBool.snd;
      }
      // The last node still waiting gets the end-point node s as its suffix link.
      if (oldr != this) {

         oldr.sLink = s;
      }

      // Returns the end point, which insertSequence canonizes again with character aright
      // included.
      return new _PairSTInt(s, aleft);
    }
    /********************************************************************/

   /********************************************************************/
   /**
    * insertSequence
    * @return
    */
   public void insertSequence(String newString) throws SuffixTreeException {
      try {

         // Bottom node: one edge per character to this root, so a suffix-link walk from the root
         // reaches a node that has every character, which ends upDate's loop.
         SuffixTreeUkkonen r = new SuffixTreeUkkonen();

         //first phase
         for (int ll = 0; ll < newString.length(); ll++) {
            // A repeated character overwrites its key with a later index; every label here is one
            // character long, so each still reads the same character.
            r.addTransition(ll, ll, this, newString);
         }

         //other phases
         sLink = r;
         SuffixTreeUkkonen s = this;
         int newPos = 0;

         // Phase i adds character i to every suffix, then canonizes the active point (s,newPos).
         // For "ab": phase 0 adds root edge (0,1) and leaves the point at (root,1); phase 1 adds
         // root edge (1,1), giving leaves "ab" and "b". An empty string leaves the root childless.
         for (int i = 0; i < newString.length(); i++) {
            _PairSTInt aPairNodeInt= upDate(s, newPos, i, newString);
            aPairNodeInt = canonize(aPairNodeInt.fst, aPairNodeInt.snd, i, newString);
            s = aPairNodeInt.fst;
            newPos = aPairNodeInt.snd;
          }
      }
      catch (SuffixTreeException ex3) {

         throw ex3;

      }
   }
   /********************************************************************/

    public boolean isEmpty() {
        return false;
    }


    public boolean isLeaf() {
        // A node with no outgoing edges is a leaf.
        return branches.isEmpty();
    }

    public IKey getKey() {
        // Every node returns the same placeholder key, visiting as "A" with no label or colour.
        return new IKey() {
            public String visit() {
                return "A";
            }

            public String getStringLabel() {
                return null;
            }

            public String getColor() {
                return null;
            }


            public IKey clone() {
                throw new UnsupportedOperationException();
            }

            public boolean isEmptyLabel() {
                return false;
            }
        };
    }

    public Iterator getChildrenIterator() {
        // Only edge targets are returned; labels are dropped and order follows the Hashtable.
        Vector children = new Vector();
        for (Iterator iter = branches.values().iterator(); iter.hasNext();)
            children.add(((_PairStrngST) iter.next()).snd);
        return children.iterator();
    }

    public int getNumChildren() {
        return branches.size();
    }


    public ITree getPropagatedFrom() {
        return null;
    }


    public SuffixTreeUkkonen clone() {
        throw new UnsupportedOperationException();
    }

   /********************************************************************/
   /**
    * show
    * @param out StringBuffer
    * @param leftpar String
    * @param labelb String
    * @param newString String
    */
    public void show(StringBuffer out, String leftpar, String labelb, String newString){


        // Appends a text drawing of the subtree: labelb is this node's edge label and leftpar the
        // indentation from ancestors; call on the root with the string given to insertSequence.
        if (isLeaf()){
           out.append( leftpar + labelb + "leaf" + '\n');
        } else {

            _Strng aStrng;
            int i = 0;
            // "leftpar" is used to provide the correct indentation in
            // different parts of the tree
            String auxstrng="";
            // Pad with labelb.length()-1 spaces so the children's '|' sits under the end of this
            // node's label.
            for(int l = 1; l < labelb.length(); l++){
               auxstrng += " ";
            }
            String leftpar_1 = auxstrng + '|';
            String withBarleftpar = leftpar + leftpar_1;
            String withBarleftparNode;

            for (Iterator iter = branches.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                String _node = (String) entry.getKey();
                _PairStrngST _pairStrngST = (_PairStrngST) entry.getValue();

                i++;
                aStrng = _pairStrngST.fst;
                SuffixTreeUkkonen r = _pairStrngST.snd;
                // Child label shows the 1-based start and the label text, e.g. (0,1) over "ab"
                // gives "(1:ab)|".
                withBarleftparNode = "(" + (aStrng.left + 1) + ":" + newString.substring(aStrng.left, aStrng.right + 1) + ")" + '|';

               // The first child gets no separator line; before the second this node's own label
               // line is printed again, and before later ones a bare bar line.
               if (i > 1) {
                     if( i == 2){
                        out.append(leftpar + labelb + '\n');
                     }
                     else{
                        out.append(withBarleftpar + '\n');
                     }
               }

               r.show(out, withBarleftpar, withBarleftparNode, newString);
           }
       }
     }
   /********************************************************************/

    public int getNodeNumber() {
        return 0;
    }


}
