/*
 * The Ukkonen suffix tree of a sequence (insertSequence, show); then its nodes as the
 * traversals see them.
 */
package es.ua.dlsi.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class SuffixTreeUkkonenTest {
    @Test
    public void buildsAndShowsTheSuffixTree() throws Exception {
        SuffixTreeUkkonen tree = new SuffixTreeUkkonen();
        tree.insertSequence("mississippi$");
        assertEquals(5, tree.getNumChildren()); // m i s p $
        StringBuffer shown = new StringBuffer();
        tree.show(shown, "", "", "mississippi$");
        String text = shown.toString();
        assertEquals(12, text.split("leaf", -1).length - 1); // a leaf per suffix
        for (String edge : new String[] {"(1:mississippi$)|leaf", "(2:i)|", "(3:ssi)|", "(6:ssippi$)|leaf", "(4:si)|", "(10:pi$)|leaf", "(12:$)|leaf"})
            assertTrue(edge, text.contains(edge));
    }

    @Test
    public void traversalsReachEveryNode() throws Exception {
        SuffixTreeUkkonen tree = new SuffixTreeUkkonen();
        tree.insertSequence("abcab");
        assertEquals(3, tree.getNumChildren()); // abcab bcab cab; ab and b end inside them
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TreeTraversal.preorderTraversal(tree, new SystemOutPrinterTraversalVisitor());
            TreeTraversal.leavesTraversal(tree, new SystemOutPrinterTraversalVisitor());
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        assertEquals(4 * 3 + 3, lines.length); // the root and 3 leaves, each "(", key, ")"; then the 3 leaf keys
    }
}
