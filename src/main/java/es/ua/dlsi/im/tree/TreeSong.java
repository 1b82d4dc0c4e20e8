package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.tree.Tree;
import es.ua.dlsi.tree.TreeException;

import java.util.Vector;

/**
 * this class represents the tree which describes a song
 */
public class TreeSong extends Tree
{
	/**
	 * This attribute keeps the number of levels that were needed to construct the node, and it is used
	 * to expand the tree/
	 * TODO: this attribute alone cannot clearly identify the note in a sheet. We need a second integer 
	 * attribute that represents "the order of the note in the measure". As of now, this problem is solved
	 * simply adding the level to a cumulative sum of durations of the events seen as left-brothers/rests. 
	 */
	private int originalLevel;
	
	/**
	 * Creates a new Tree by invoking its super class' constructor
	 * 
	 * @param parent
	 *            parent of the Tree
	 */
	public TreeSong(Tree parent)
	{
		super(parent);
		originalLevel = getLevel();
	}

	/**
	 * This method populates a tree from a given voice, between 2 given measures
	 * 
	 * @param voice
	 * @param fromMeasure
	 * @param toMeasure
	 * @throws TreeException
	 * @throws NoMeterException
	 * @throws IMException
	 */
	public void populate(Voice voice, int fromMeasure, int toMeasure)
			throws TreeException, NoMeterException, IMException
	{
		//TODO throw exception if voice and song are out of sync
		if (fromMeasure < 1)
		{
			throw new IMException( //$NON-NLS-1$
					"Measure numbering begins with 1, and the fromMeasure is " //$NON-NLS-1$
							+ fromMeasure);
		}
		
		if (toMeasure < 1)
			throw new IMException( //$NON-NLS-1$
					"Measure numbering begins with 1, and the toMeasure is " //$NON-NLS-1$
							+ toMeasure);
			
			
		int numMeasures = voice.getNumNotatedMeasures();
		if (fromMeasure > numMeasures)
		{
			throw new IMException( //$NON-NLS-1$
					"fromMeasure (" + fromMeasure + ") is greater than the number of measures (" //$NON-NLS-1$ //$NON-NLS-2$
							+ numMeasures + ")"); //$NON-NLS-1$
		}
		
		if (toMeasure > numMeasures)
		{
			System.err
			.println("#Warning: toMeasure (" + toMeasure + ") is greater than the number of measures (" //$NON-NLS-1$ //$NON-NLS-2$
					+ numMeasures + ")"); //$NON-NLS-1$
			
			toMeasure = numMeasures;
		}
					

		/*
		 * Try to find the meter of the song to set the measureDuration
		 */
		Vector meters = voice.getSong().getMetaelements(Meter.class);

		/*
		 * If there is no meter available, the tree cannot be created
		 */
		if (meters.size() == 0)
			throw new IMException("Cannot create a tree if meter is unknown");
		
		long measureDuration = ((Meter) meters.get(0)).getNumerator()
				* voice.getSong().getResolution();

		/*
		 * Clear the tree and create a root node with no key
		 */
		clear();
		setKey(new TreeSongKey());
		
		/*
		 * Create the tree
		 */
		int numNotes = voice.getNumNotatedNotes();
		if (numNotes <= 0)
			return;
			
		/*
		 * First, let's move forward until we find the measure we are looking for
		 */
		int i;
		for (i = 0; i < numNotes; i++)
		{
			if (voice.getNotatedNote(i).getMeasure().getNumber() >= fromMeasure)
				break;
		}
		if (i == numNotes)
		{
			System.err.println("There are no notes to populate the tree");
			return;
		}
		for (int measureNumber = fromMeasure; measureNumber <= toMeasure; measureNumber++)
		{
			/*
			 * Save the notes of this measure in a vector
			 */
			Vector measureNotes = new Vector();
			for (;i < numNotes; i++)
			{
				if (voice.getNotatedNote(i).getMeasure().getNumber() != measureNumber)
					break;
				measureNotes.add(voice.getNotatedNote(i));
			}
			
			if (measureNotes.size() == 0)
			{
				System.err.println("There are no notes for this measure: " + measureNumber);
				continue;
			}

			/*
			 * Populate this tree with this measure notes and add it as a child
			 */
			TreeSong treeSong = new TreeSong(this);
			measureNotes.iterator();
			long remainingDuration = treeSong.populate(measureNotes,
					((NotatedNote) measureNotes.get(0)).getDuration(),
					measureDuration);

			/*
			 * If the measureNotes vector is not empty, there must be a problem
			 */
			if (!measureNotes.isEmpty())
				System.err
						.println("The tree has been filled and there are remaining notes");

			/*
			 * If the remaining duration is still > 0, there must be a problem
			 * in the measure's duration (too long?)
			 */
			if (remainingDuration > 0)
				System.err
						.println("The tree has been filled and the remaining note duration > 0");
			addChild(treeSong);
		}
	}

	/**
	 * This method finds recursively the keys for the tree tree
	 * 
	 * @param notes a list of Notes to be added to the tree. It is modified with the notes that where added to this tree 
	 * @param notatedNoteDuration
	 * @param measureDuration
	 * @return the remaining duration of the last note
	 * @throws IMException
	 * @throws TreeException
	 */
	private long populate(Vector notes, long notatedNoteDuration,
			long measureDuration) throws IMException, TreeException
	{
		if (notes.isEmpty())
			throw new TreeException("Notes vector is empty in populate tree");
		
		NotatedNote notatedNote = (NotatedNote) notes.get(0);

		if (notatedNoteDuration == 0) 
			notatedNoteDuration = ((NotatedNote) notes.get(0)).getDuration();

		long remaining;

		if (notatedNoteDuration == measureDuration)
		{
			setKey(new TreeSongKey(notatedNote));
			notes.remove(0);

			remaining = 0;
		} else if (notatedNoteDuration < measureDuration)
		{
			setKey(new TreeSongKey());
			/*
			 * Create the leftTree and rightTree nodes and add them as children
			 */
			long leftDuration = measureDuration;
			long rightChildDuration = leftDuration / 2;
			long leftChildDuration = leftDuration - rightChildDuration;
			// Left Son
			TreeSong leftTree = new TreeSong(this);

			long remainingDuration = leftTree.populate(notes,
					notatedNoteDuration, leftChildDuration);
			addChild(leftTree);

			// Right Son
			long rightDuration = remainingDuration;
			TreeSong rightTree = new TreeSong(this);
			remaining = rightTree.populate(notes, rightDuration,
					rightChildDuration);
			addChild(rightTree);
		} else
		{
			setKey(new TreeSongKey(notatedNote));
			remaining = notatedNoteDuration - measureDuration;
		}
		return remaining;
	}

	/**
	 * This method promotes the repeated notes among brothers.
	 * For each node A that is not a leaf, check the status of the children:
	 * <LI>
	 * 	<LI>
	 * 	If the children have the same key, then promote one of them, and the parent will be a non-branching child of its father
	 * 	<LI>
	 *  If they don't have the same key, then these are the rules that may [or may not] happen
	 *  <LI>
	 *  Rule 6: the parent has only 1 child, then promote that child and the parent will be a non-branching child
	 *  <LI>
	 *  Rule 2: both children have the same key, then promote that key with a new level 
	 *  <LI>
	 *  Rule 3: the original level of one of the children is 3 less than the second child, then promote that child
	 *  <LI>
	 *  Rule 1.3 / 1.4: if I have children C1 and C2, they are different, they are not silences and the levels are not far apart (no Rule 3), we look if there is a brother C3 s.t. he is equal to some of my children (C1 or C2). If so, we will promote the child that is different from him (C1 or C2).
	 *  <LI>
	 *  Rule 4: otherwise the first child is promoted without pruning.
	 * </LI>
	 * </LI>
	 * </LI>
	 * 
	 * @param pitchVisitor the visitor to compare keys
	 * @param maxIterations maximum depth to propagate
	 * @param prunning if true, the nodes below the maximum depth lose their children
	 * @throws IMException
	 * @throws TreeException
	 */
	public void propagate(IPropagateVisitor pitchVisitor, int maxIterations, boolean prunning)
			throws IMException, TreeException
	{
		propagate(pitchVisitor, 1, maxIterations + 1, 0, prunning);
	}

	/**
	 * Replaces the key of this node by the key of the given node and records
	 * the rule applied
	 * 
	 * @param node
	 * @param pruneChildren
	 * @param ruleNumber
	 * @throws TreeException
	 */
	private void promoteNode(Tree node, boolean pruneChildren, String ruleNumber)
			throws TreeException {
		// checks whether the node is root or not
		if (getParent() == null)
			throw new TreeException("Root node is being promoted");

		setKey(node.getKey());
		originalLevel = ((TreeSong) node).originalLevel;
		if (!(getKey() instanceof TreeSongKey))
		{
			throw new TreeException("The key of the tree is not a TreeSongKey");
		}
		((TreeSongKey) getKey()).setPropagationRuleApplied(ruleNumber);
		
		if (pruneChildren)
			removeChildren();
	}

	/*
	 * Helper recursive method for the 'propagate' method defined above
	 * 
	 * @param pitchVisitor the visitor
	 * @param currentDepth current depth of the node being processed (the depth carried by the method)
	 * @param maxDepth max level to propagate
	 * @param evenLevel level marker carried down the recursion
	 * @param prune if true, and I am below depth, this node cannot have children
	 */
	private void propagate(IPropagateVisitor pitchVisitor, int currentDepth,
			int maxDepth, int evenLevel, boolean prune)
			throws IMException, TreeException
	{
		if (isEmpty())
			return;
		
		int evenLevel2;
		if (evenLevel == 0)
			evenLevel2 = 1;
		else
			evenLevel2 = evenLevel * 2;
		
		// Process all the children
		for (int i = 0; i < getNumChildren(); i++) 
		{
			((TreeSong) getChild(i)).propagate(pitchVisitor, currentDepth + 1,
					maxDepth, evenLevel2, prune);
		}

		// I am a non-leaf node, and I have a father
		boolean pruneChildren = false;
		if (getParent() != null && getNumChildren() > 0)
		{
			pruneChildren = prune && (getLevel() + 1 > maxDepth);
			
			// Rule 6
			if (getNumChildren() == 1)
				promoteNode(getChild(0), pruneChildren, "6");
			// Rule 5
			else if (!((TreeSongKey) getChild(1).getKey()).isNote())
				promoteNode(getChild(0), pruneChildren, "5.1");
			// Rule 5
			else if (!((TreeSongKey) getChild(0).getKey()).isNote())
				promoteNode(getChild(1), pruneChildren, "5.2");
			// Rule 2
			else if (pitchVisitor.equalKeys((TreeSongKey) getChild(0).getKey(),
					(TreeSongKey) getChild(1).getKey()))
			{
				//TODO: here we may put a marker so the level is single superior
				// (we are merging 2 eights into 1 quarter)
				promoteNode(getChild(0), pruneChildren, "2");
			// Rule 3
			} else if (((TreeSong) getChild(0)).originalLevel <= ((TreeSong) getChild(1)).originalLevel - 3 )
				promoteNode(getChild(0), pruneChildren, "3.1");
			else if (((TreeSong) getChild(1)).originalLevel <= ((TreeSong) getChild(0)).originalLevel - 3 )
				promoteNode(getChild(1), pruneChildren, "3.2");
			else {
				// Do I have a brother?
				if (getParent().getNumChildren() > 1)
				{

					// Get a third Key from the brother
					TreeSongKey thirdKey = null;
					if (getParent().getChild(0) == this)
						thirdKey = (TreeSongKey) getParent().getChild(1)
								.getKey();
					else
						thirdKey = (TreeSongKey) getParent().getChild(0)
								.getKey();

					// Rule 1.3, notice that when we arrive here, c1 and c2 are
					// two different notes
					if (pitchVisitor.equalKeys(
							(TreeSongKey) getChild(0).getKey(), thirdKey))
						promoteNode(getChild(1), pruneChildren, "1.3");
					else if (pitchVisitor.equalKeys((TreeSongKey) getChild(1)
							.getKey(), thirdKey))
						promoteNode(getChild(0), pruneChildren, "1.4");
					else
						// Rule 4
						promoteNode(getChild(0), false, "4.1");
				} else
					// Rule 4, without a brother
					promoteNode(getChild(0), false, "4.1");
			}
		} 
			
		
		// If I need to prune and I am a deep node, removev all the children
		if (prune && currentDepth >= maxDepth)
		{
			removeChildren();
		}
	
	}
	
	/* (non-Javadoc)
	 * 
	 * This clone method copies the structure of the tree, sharing the keys of the original nodes
	 * @see es.ua.dlsi.tree.Tree#clone()
	 */
	public Tree clone() {
		TreeSong clone = new TreeSong(null);
		clone.setKey(getKey());
		clone.originalLevel = originalLevel;
		
		for (int i = 0, n = getNumChildren(); i < n; i++) {
			TreeSong child = (TreeSong) ((TreeSong) getChild(i)).clone();
			
			try {
				clone.addChild(child);
			} catch (TreeException e) {
				 e.printStackTrace();
			}
		}
			
		return clone;
	}
		

	
}
