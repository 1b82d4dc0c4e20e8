/*
 * Builds a rhythm tree for the first voice of a song, then fills its inner nodes bottom-up with
 * notes taken from their children. The song constructor walks the song's bars and creates one node
 * per bar, sized by its meter. It then splits each node, by meter rules or as a tuplet, until the
 * current note covers a whole node, keeping the note index and leftover duration in fields on the
 * root. Leaves are collected per bar and chained to their neighbours through a static cursor.
 * These per-bar lists feed the later passes that build notated measures, attach chord changes and
 * export notes. bottomUpPropagation then picks a propagation method by code, and
 * toFunctionalString prints the resulting tree in bracket form.
 */
package es.ua.dlsi.im.tree;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.model.Bar;
import es.ua.dlsi.im.model.ChordChange;
import es.ua.dlsi.im.model.Figure;
import es.ua.dlsi.im.model.IMConstants;
import es.ua.dlsi.im.model.Measure;
import es.ua.dlsi.im.model.Meter;
import es.ua.dlsi.im.model.NotatedNote;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.SimpleTrack;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.tree.Tree;
import es.ua.dlsi.tree.TreeException;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A tree with notes which respects the rhythmical organisation of bars and voices inside the bar
 */
public class MetricTree extends Tree 
{
    Logger logger = Logging.getLogger(MetricTree.class.getName());
    public static final int MINIMUM_FIGURE = 256;
    /**
     * Derived as 1/256 = 0.00390625; while filling, any leftover note duration below this is
     * treated as finished, so small rounding remainders never force extra subdivisions.
     */
    private static final double MINIMUM_DURATION = 1.0 / MINIMUM_FIGURE;

    //Propagation methods
    public static final int PROPAGATION_ADHOC = 0;
    public static final int MELODIC_ANALYSIS = 1;
    public static final int MELODIC_ANALYSIS_CURRENT = 2;
    public static final int ALWAYS_LEFT = 3;
    public static final int ALWAYS_RIGHT = 4;
    public static final int NO_PROPAGATE = 5;
    public static final int MELODIC_ANALYSIS_CURRENT_PARTIAL_PROPAGATION = 6;
    public static final int PROPAGATION_CHORD_CHANGES = 7;
    /**
     * Indexed by the same codes that bottomUpPropagation accepts, e.g. ALWAYS_LEFT = 3 maps to
     * "left" and PROPAGATION_CHORD_CHANGES = 7 to "chordchanges".
     */
    public static final String[] PROPAGATION_NAMES = new String[]
    {
        "adhoc", "melodic", "current", "left", "right", "none", "current_partial", "chordchanges"
    };
    public static final int MAX_PROPAGATION_METHODS = 6;

    private Song song;
    /**
     * Set only by the song constructor, so methods that read it (fillTree, createSongNotatedNotes,
     * exportNotes) must be called on the root node.
     */
    private Voice voice;

    //Vars for construction - start
    private static Iterator notesIterator;
    private static SimpleNote nextNote;
    private static double pendingDuration;
    /**
     * Being static, this cursor is shared by every MetricTree; the song constructor clears it, and
     * leaves of consecutive bars are then chained across bar boundaries while each bar's leaves
     * are collected.
     */
    private static MetricTree lastNode; //for storing previous and next leaves, valid for the current song
    //Vars for construction - end

    private Vector<MetricTreeKey> leavesKeysLists[]; //Stores the keys (SimpleNote+duration) for each leaf by bar
    /**
     * Neighbouring leaves in song order, set by constructLeavesList; they stay null on inner nodes
     * and at the two ends of the chain.
     */
    private MetricTree previousLeaf;
    private MetricTree nextLeaf;

    /**
     * Level at which the node was created; promoteNode overwrites it with the promoted child's
     * value, so after adhoc propagation it records where the chosen pitch came from, which rules
     * 3.1 and 3.2 compare.
     */
    private int originalLevel;

    //global vars used while filling the tree
    private int gi;
    /**
     * Construction cursor kept on the root: gi indexes the note being placed, gpendingDur is the
     * part of it not yet given to a leaf, and gcontinuation says part of it already sits in an
     * earlier leaf, so the next leaf must be marked as a continuation.
     */
    private double gpendingDur;
    private boolean gcontinuation;

    /**
     * Clears the node's links, including the static cursors shared by all instances, and destroys
     * children depth-first before the base class releases this node.
     */
    @Override
    public void destroy()
    {
        leavesKeysLists = null;
        leftSibling = null;
        nextLeaf = null;
        propagatedFrom = null;
        lastNode = null;
        notesIterator = null;
        for (int i = 0; i < getNumChildren(); i++)
        {
            ((MetricTree) getChild(i)).destroy();
        }
        super.destroy();
    }

    /**
     * A node of the tree with a key
     * @param parent The parent node
     * @param d The duration (0.0 .. 1.0]
     * @param strength The strength of the metric position
     */
    public MetricTree(Tree parent, double d, char strength)
    {
        super(parent);
        MetricTree mparent = (MetricTree) parent;
        if (parent != null)
        {
            // Children inherit the song from their parent so any node can reach it; voice and the
            // per-bar leaf lists are not passed down and exist only on the root.
            song = mparent.song;
        }
        else
        {
            song = null;
        }
        setKey(new MetricTreeKey(d, strength));
        // Taken after super(parent) has attached the node, so it reflects the node's depth under
        // the given parent.
        originalLevel = getLevel();
    }

    /**
     * Builds the whole tree: one child per bar, each filled from the song's first voice. The voice
     * must hold at least one note, since note 0 is read before the loop starts.
     */
    public MetricTree(Song song, boolean allowNestedBeats) throws Exception
    {
        super(null);
        originalLevel = getLevel();
        setKey(new MetricTreeKey(-1.0, '-'));
        this.song = song;
        // Resets the static leaf cursor so the first leaf of this song is not linked to a leaf of
        // a tree built earlier.
        lastNode = null;
        voice = song.getUniqueVoice(0); //We support only a voice
        Bar[] bars = song.getBars();

        //variables for the pending duration of the last node
        gi = 0;
        int ibar = 0;
        // Durations are ticks divided by the song resolution; e.g. a first note of 960 ticks at
        // resolution 480 starts with 2.0 pending.
        gpendingDur = (double) voice.getNote(gi).getDuration() / (double) song.getResolution();
        gcontinuation = false;

        leavesKeysLists = new Vector[bars.length];
        boolean validTree = true;
        // Keeps adding bars until every note is placed and the pending remainder is at most 1/256;
        // bars left over after the last note get no node and keep a null leaf list.
        while (validTree && (gi < voice.getNumNotes() || gpendingDur > MINIMUM_DURATION))
        {
            // More music than bars: diagnostics are logged, showing the first bar and each bar
            // whose meter differs from the bar before it.
            if (ibar >= bars.length)
            {
                logger.warning("MINIMUM DUR = " + MINIMUM_DURATION);
                logger.warning(song.toString());
                logger.warning("Bars: " + bars.length);
                logger.warning("\tbar #1:" + bars[0].toString());
                for (int i = 1; i < bars.length; i++)
                {
                    if (bars[i].getMeter().getDenominator() != bars[i - 1].getMeter().getDenominator() ||
                            bars[i].getMeter().getNumerator() != bars[i - 1].getMeter().getNumerator())
                    {
                        logger.warning("\tbar #" + (i + 1) + ": " + bars[i].toString());
                    }
                }
                logger.warning("Previous bar #" + (ibar - 1) + "=" + bars[ibar - 1].toString() + ", end time="
                        + bars[ibar - 1].getEndTime());
                String message = "ibar = " + ibar + " >= number of bars = " + leavesKeysLists.length + " with pending duration = "
                        + gpendingDur + " and gi=" + gi + " with num notes=" + voice.getNumNotes();
                // Running out of bars before bar 64 is an error; from bar 64 onwards construction
                // stops quietly and keeps the bars built so far.
                if(ibar < 64)
                {
                    throw new Exception(message);
                }
                else
                {
                    validTree = false;
                    logger.severe("song = " + song.getSourceFileName() + ", " + message + ", as it is bar > #64 we continue ...");
                }
                }
                else
                {
                    // The bar node's duration is the meter duration over the resolution, e.g. 1920
                    // ticks at resolution 480 gives 4.0, and its strength is the empty marker.
                    Meter meter = bars[ibar].getMeter();

                    //create the bar node with the duration of the meter
                    MetricTree mtree = new MetricTree(
                            this,
                            (double) meter.getDuration() / (double) song.getResolution(),
                            MetricTreeKey.EMPTY_WS);
                    addChild(mtree);

                    //fill it
                    fillTree(mtree, allowNestedBeats, meter);

                    //construct the leaves key list by bar
                    leavesKeysLists[ibar] = new Vector<MetricTreeKey>();
                    // Collecting leaves straight after filling each bar lets the static cursor
                    // chain the last leaf of one bar to the first leaf of the next.
                    mtree.constructLeavesList(leavesKeysLists[ibar]);
                    ibar++;
                }
            }
        }

    /**
     * Looks for the chord change whose time range contains the given time, starting at ichordChange
     * @return The index of the chord change found; -1 otherwise
     */
    private int getChordChange(int ichordChange, Vector<ChordChange> chordChanges, long time) throws IMException
    {
        int size = chordChanges.size();
        boolean found = false;
        
        for (int i = ichordChange; i < size && !found; i++)
        {
            // Change i covers times from its own time up to the next change's time, and the last
            // change has no end. E.g. with changes at 0 and 960, time 480 matches index 0 and time
            // 960 matches index 1. A time earlier than the change at ichordChange matches nothing
            // and yields -1.
            if (time >= chordChanges.get(i).getTime() && (i == size - 1 || time < chordChanges.get(i + 1).getTime()))
            {
                found = true;
                ichordChange = i;
            }
        }
        if(!found)
        {
            return -1;
        }
        else
        {
            return ichordChange;
        }
    }
    /**
     * Attaches to each leaf's note the chord change in force at the note's start time, walking
     * leaves bar by bar in song order. The search resumes from the last index found, so it only
     * moves forward; leaves without a note and bars without a list are skipped.
     */
    public void fillTreeWithChordChanges(Vector<ChordChange> chordChanges) throws IMException
    {
        if (chordChanges.size() > 0)
        {
            int ichordChange = 0;
            for (int i = 0; i < leavesKeysLists.length; i++)
            {
                Vector barKeysLists = leavesKeysLists[i];
                for (int j = 0; barKeysLists != null && j < barKeysLists.size(); j++)
                {
                    MetricTreeKey key = (MetricTreeKey) barKeysLists.get(j);
                    if (key.getNote() != null)
                    {
                        // The note's start time is used, not the leaf's position, so every leaf of
                        // a split or tied note resolves to the same chord change.
                        int boundaryHitIndex = getChordChange(ichordChange, chordChanges, key.getNote().getTime());
                        // On -1 the note is left unchanged and the search position is kept, e.g.
                        // for notes that start before the first chord change.
                        if(boundaryHitIndex != -1)
                        {
                            ichordChange = boundaryHitIndex;
                            key.getNote().setChordChange(chordChanges.get(ichordChange));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the tree with the notes of the voice
     * @param mtree The metric tree initialised with the root node according to the time signature
     * @param allowNestedBeats allow nested beats inside beat division in 4/4
     */
    private void fillTree(MetricTree mtree, boolean allowNestedBeats, Meter meter) throws Exception
    {
        // Once all notes are placed, any node still reached is left as a leaf with no note.
        if (gi < voice.getNumNotes())
        {
            // The pending note covers the whole node, so the node becomes a leaf holding that
            // note.
            if (gpendingDur >= mtree.getMTKey().getDuration())
            {
                mtree.getMTKey().setNote(voice.getNote(gi));
                // A leaf counts as a continuation when part of its note already sits in an earlier
                // leaf, or when the note itself is tied to the previous one.
                boolean continuation = gcontinuation || voice.getNote(gi).isTiedToPrevious();
                mtree.getMTKey().setContinuation(continuation);

                gpendingDur -= mtree.getMTKey().getDuration();
                // Remainders below 1/256 count as finished and are added to the next note's
                // pending duration, so rounding error is carried rather than lost: a leftover of
                // 0.001 makes a next note of 0.25 pending 0.251.
                if (gpendingDur < MINIMUM_DURATION)
                {
                    gi++;
                    if (gi < voice.getNumNotes())
                    {
                        gpendingDur = (double) voice.getNote(gi).getDuration() /
                                (double) song.getResolution() + gpendingDur;
                        gcontinuation = false;
                    }
                    else
                    {
                        gpendingDur = 0;
                    }
                } //if (gpendingDur < MINIMUM_DURATION)
                else
                {
                    // Part of the note is still unplaced, so whichever leaf takes it next is
                    // marked as a continuation.
                    gcontinuation = true;
                }
            } //if(gpendingDur >= mtree.getMTKey().getDuration())
            else if (gpendingDur >= MINIMUM_DURATION)
            {
                boolean tupletCreated = false;
                //create a tuplet?
                Integer tupletArity = getPossibleTuplets(meter, mtree);
                // A tuplet forms only when the next tupletArity notes, starting at the current
                // one, each last exactly node duration / arity; e.g. at arity 3 a node of 0.25
                // needs three notes of 0.25/3. The test compares each note's full duration with
                // exact double equality, not the pending remainder.
                if (tupletArity != null)
                {
                    double durTuplet;
                    boolean similar = true;
                    int iTuplet = tupletArity;

                    durTuplet = mtree.getMTKey().getDuration() / (double) iTuplet;
                    for (iTuplet = 0; similar && iTuplet < tupletArity && gi + iTuplet < voice.getNumNotes(); iTuplet++)
                    {
                        if (durTuplet != (double) voice.getNote(gi + iTuplet).getDuration() / (double) song.getResolution())
                        {
                            similar = false;
                        }
                    }
                    // iTuplet reaches the arity only if the loop was not cut short by a mismatch
                    // or by running out of notes.
                    if (similar && iTuplet == tupletArity)
                    {
                        tupletCreated = true;
                    }
                    if (tupletCreated)
                    {
                        //create iTuplet
                        for (int j = 0; j < tupletArity; j++)
                        {
                            //1) create node
                            MetricTree child = new MetricTree(mtree, durTuplet, j == 0 ? MetricTreeKey.STRONG : MetricTreeKey.WEAK);
                            // Each tuplet child takes one whole note; only the first child can
                            // inherit a pending continuation, because gcontinuation is cleared
                            // after it.
                            child.getMTKey().setNote(voice.getNote(gi));
                            boolean continuation = gcontinuation || voice.getNote(gi).isTiedToPrevious();
                            child.getMTKey().setContinuation(continuation);
                            gcontinuation = false;
                            gi++;

                           
                            //2) add to tree
                            mtree.addChild(child);
                        }
                        // After a tuplet, pending restarts at the next note's full length, or 0
                        // once the voice is exhausted.
                        if (gi < voice.getNumNotes())
                        {
                            gpendingDur = (double) voice.getNote(gi).getDuration() / (double) song.getResolution();
                        }
                        else
                        {
                            gpendingDur = 0;
                        }
                    } //if(tupletCreated) 
                }

                if (!tupletCreated)
                {
                    //usual binary or hiearchical division of the duration
                    int arity = arity(meter, mtree, allowNestedBeats);
                    // Children get equal shares, with only the first marked strong. E.g. a 4/4 bar
                    // of 1.0 without nested beats gets 4 children of 0.25. A pending note of 0.375
                    // fills the first child, leaving 0.125 and a continuation. The second child
                    // fails the 0.25/3 triplet test and splits into two of 0.125. The first of
                    // these takes the rest as a continuation, then the next note begins.
                    for (int i = 0; i < arity; i++)
                    {
                        MetricTree child = new MetricTree(
                                mtree, mtree.getMTKey().getDuration() / (double) arity, i == 0 ? MetricTreeKey.STRONG : MetricTreeKey.WEAK);
                        mtree.addChild(child);
                        fillTree(child, allowNestedBeats, meter);
                    }
                }
            }
        } //if (gi < voice.getNumNotes())
    }

    /**
     * Hierarchical division according to division rules by meter
     * @param meter
     * @param node
     * @param allowNestedBeats
     * @return The number of children of the node
     */
    private int arity(Meter meter, MetricTree node, boolean allowNestedBeats) throws Exception
    {
        // Compound meters: the bar splits into numerator/3 beats (6/8 gives 2), each beat into 3,
        // and every deeper node into 2.
        if (meter.isCompound())
        {
            switch (node.getLevel())
            {
                case 0:
                    throw new Exception(
                            "Cannot be invoked this method from song root level");
                case 1:
                    return meter.getNumerator() / 3;
                case 2:
                    return 3;
                default:
                    return 2;
            }
        }
        else //simple
        {
            // With nested beats, 4/4 is halved at every level, bar included, so a bar of 1.0 gives
            // 0.5, then 0.25, and so on.
            if (meter.getNumerator() == 4 && meter.getDenominator() == 4 && allowNestedBeats)
            {
                switch (node.getLevel())
                {
                    case 0:
                        throw new Exception(
                                "Cannot be invoked this method from song root level");
                    default:
                        return 2;

                }
            }
            else
            {
                // Other simple meters split the bar into numerator parts (3/4 gives 3) and every
                // deeper node into 2.
                switch (node.getLevel())
                {
                    case 0:
                        throw new Exception(
                                "Cannot be invoked this method from song root level");
                    case 1:
                        return meter.getNumerator();

                    default:
                        return 2;
                }
            }
        }
    }

    /**
     * Subdivision by tuplets
     * @param node
     * @return If creating a tuplet: the number of children of the tuplet; null otherwise
     */
    private Integer getPossibleTuplets(Meter meter, MetricTree node) throws Exception
    {
        // Bars never take tuplets. In compound meters a beat may hold a duplet and deeper nodes
        // triplets; in simple meters every node below the bar may hold a triplet.
        if (meter.isCompound())
        {
            switch (node.getLevel())
            {
                case 0:
                    throw new Exception(
                            "Cannot be invoked this method from song root level");
                case 1:
                    return null;
                case 2:
                    return 2;
                default:
                    return 3;
            }
        }
        else //simple
        {
            switch (node.getLevel())
            {
                case 0:
                    throw new Exception(
                            "Cannot be invoked this method from song root level");
                case 1:
                    return null;
                default:
                    return 3;
            }
        }
    }



    /**
     * Creates a vector with all the leaves, for propagation
     * @param leaves
     */
    public void constructLeavesList(Vector<MetricTreeKey> leaves)
    {
        // Visits children depth-first from left to right, so leaves are appended in time order.
        if (!isLeaf())
        {
            for (int i = 0; i < this.getNumChildren(); i++)
            {
                ((MetricTree) getChild(i)).constructLeavesList(leaves);
            }
        }
        else
        {
            leaves.add(getMTKey());
            // Links this leaf to the leaf visited just before it through the static cursor,
            // building a doubly linked chain across the song.
            previousLeaf = lastNode;
            if (lastNode != null)
            {
                lastNode.nextLeaf = this;
            }
            lastNode = this; //Next leaf will be this returned in the recursion above
        }
    }

    ///////////////////////////////////
    // PROPAGATION
    //////////////////////////////////

    /**
     * Creates the notated notes
     * @throws IMException
     */
    public void createSongNotatedNotes() throws IMException
    {
        // Must run on the root, where the per-bar leaf lists and the voice live; the notated notes
        // of every voice are reset to empty first.
        for (int ivoice = 0; ivoice < song.getNumVoices(); ivoice++)
        {
            song.getVoice(ivoice).createEmptyNotatedNotes();
        }

        NotatedNote previousNote = null;

        // Running time in ticks of the notated output; it positions every notated note and any
        // note created for an empty leaf.
        int totalDuration = 0;
        Bar bars[] = song.getBars();
        for (int ibar = 0; ibar < leavesKeysLists.length; ibar++)
        {
            // Bars that were never filled during construction have no list and produce an empty
            // measure.
            int size = leavesKeysLists[ibar] == null ? 0 : leavesKeysLists[ibar].size();
            Vector notatedNotes = new Vector();
            for (int i = 0; i < size; i++)
            {
                MetricTreeKey key = leavesKeysLists[ibar].get(i);
                double dur = key.getDuration();

                boolean continuation = false;
                // Leaves longer than 1.75 times FIGURE_DURATIONS[1] are cut into pieces of that
                // length joined by ties. E.g. a leaf of 2.5 times it yields a piece of exactly
                // that length, then a remaining piece of 1.5 times it.
                while (dur > 0)
                {
                    boolean remainingNeeded = false;
                    double localDur = dur;
                    if (dur > IMConstants.FIGURE_DURATIONS[1] * 1.75)
                    {
                        localDur = IMConstants.FIGURE_DURATIONS[1];
                        dur -= localDur;
                        remainingNeeded = true;
                    }
                    else
                    {
                        dur = 0;
                    }

                    Figure figure = Figure.create(localDur);
                    // An empty leaf gets a new Note at the current tick with -1 passed in the
                    // pitch position, so every leaf produces a notated note.
                    if (key.getNote() == null)
                    {
                        //To compute time, we use totalDuration
                        key.setNote(new Note(voice, totalDuration, -1, 0L));
                    }
                    NotatedNote notatedNote = new NotatedNote(key.getNote(), figure.getFigure(), figure.getDots());
                    notatedNote.setTime(totalDuration);
                    notatedNotes.add(notatedNote);

                    key.setNotatedNote(notatedNote);

                    // When the previous piece belongs to the same note (a split leaf or a
                    // continuation), the note's current duration is added. The note thus ends up
                    // lasting the sum of all its notated pieces; otherwise its duration is
                    // replaced.
                    long notatedDuration = notatedNote.getDuration();
                    //The note duration is updated to the notated figure durations of all its pieces
                    key.getNote().setDuration(notatedDuration + (previousNote != null && previousNote.getPlayedNote() == key.getNote() ? key.getNote().getDuration() : 0));

                    totalDuration += notatedDuration;

                    //The previous note starts the tie
                    if (key.isContinuation() || continuation)
                    {
                        // Reached by a continuation leaf or by a later piece of a split leaf.
                        // previousNote persists across bars, so the tie may start in an earlier
                        // measure; having no previous note at all is an error.
                        if (previousNote == null)
                        {
                            throw new IMException("The previous notated note is null but this node is a continuation");
                        }
                        else
                        {
                            previousNote.setStartsTie(true);
                        }
                    }
                    previousNote = notatedNote;

                    if (remainingNeeded)
                    {
                        continuation = true;
                    }
                }
            }
            NotatedNote[] sNotatedNotes = new NotatedNote[notatedNotes.size()];
            // Measures are numbered from 1 and use the original bar's duration, not the sum of the
            // notes placed in them.
            Measure measure = new Measure(ibar + 1, bars[ibar].getDuration(),
                    (NotatedNote[]) notatedNotes.toArray(sNotatedNotes));
            voice.addMeasureAndNotes(measure);
        }
    }

    /**
     * 
     * @return A Vector with the notes with rhythm different to the original
     * @throws IMException
     */
    public Vector<Note> exportNotes() throws IMException
    {
        // Flattens the tree's rhythm into one note per leaf, in bar and time order, with times
        // starting at 0 and accumulated from leaf durations. Notes are attached to a temporary
        // song with the same resolution, not to the original voice.
        Vector<Note> newNotes = new Vector<Note>();
        long time = 0;
        Song tempSong = new Song();
        tempSong.setResolution(song.getResolution());
        SimpleTrack tempVoice = new Voice(tempSong);
        for (int i = 0; i < getNumChildren(); i++)
        {
            time = exportNotes(tempVoice, newNotes, time, (MetricTree) getChild(i), song.getResolution());
        }
        return newNotes;
    }

    /**
     *
     * @param voice
     * @param newNotes
     * @param time
     * @param tree
     * @param resolution
     * @return The time after the last exported note
     * @throws IMException
     */
    private long exportNotes(SimpleTrack voice, Vector<Note> newNotes, long time, MetricTree tree, long resolution) throws IMException
    {
        // Leaf durations are scaled back to ticks and truncated, e.g. 0.125 at resolution 480
        // gives 60. A leaf without a note gets MIDI value -1, and a continuation is marked as tied
        // to the previous note.
        if (tree.isLeaf())
        {
            Note edited = new Note(voice);
            if(tree.getMTKey().getNote() == null)
            {
                edited.setMidiNote(-1);
            }
            else
            {
                edited.setMidiNote(tree.getMTKey().getNote().getMidiNote());
            }
            edited.setTime(time);
            edited.setDuration((long) (tree.getMTKey().getDuration() * resolution));
            if (tree.getMTKey().isContinuation())
            {
                edited.setTiedToPrevious(true);
            }
            newNotes.add(edited);

            time += edited.getDuration();
            return time;
        }
        else
        {
            // Children are visited in order, threading the running time through each call so times
            // stay contiguous.
            for (int i = 0; i < tree.getNumChildren(); i++)
            {
                time = this.exportNotes(voice, newNotes, time,
                        (MetricTree) tree.getChild(i), resolution);
            }
        }
        return time;
    }

    /**
     * Given a node, propagates its value to the parent if having non-empty children
     * @param melodicPriority Selects the rule used when both children hold notes
     */
    public void propagateNonEmpty(boolean melodicPriority)
    {
        // Post-order: children are resolved first, so each child's key already holds whatever it
        // propagated.
        if (!isLeaf())
        {
            for (int i = 0; i < getNumChildren(); i++)
            {
                ((MetricTree) getChild(i)).propagateNonEmpty(melodicPriority);
            }
            MetricTree propagated = null;
            // Only children 0 and 1 are compared; any further child takes no part in the choice.
            MetricTree left = (MetricTree) getChild(0);
            MetricTree right = null;
            if (getNumChildren() > 1)
            {
                right = (MetricTree) getChild(1);
            }
            boolean leftEmpty = left == null || left.isEmpty() || left.getMTKey() == null;
            boolean rightEmpty = right == null || right.isEmpty() || right.getMTKey() == null;
            // With nothing in either child, the children are removed and this node keeps its own
            // key unchanged.
            if (leftEmpty && rightEmpty)
            {
                removeChildren();
            }
            else //not (leftEmpty && rightEmpty)
            {
                // The left child wins when it sounds and the right one is empty, silent, or tagged
                // 'N' (the type tagMelodicRules gives to rules A, S, NT and PT). The right child
                // wins in the mirror case.
                if (!leftEmpty && left.getMTKey().getNote() != null &&
                        !left.getMTKey().getNote().isSilence() &&
                        (rightEmpty || right.getMTKey().getNote() == null ||
                        right.getMTKey().getNote().isSilence() ||
                        right.getMTKey().getMelodicAnalisisNoteType() == 'N'))
                {
                    propagated = left;
                }
                else if (!rightEmpty && right.getMTKey().getNote() != null &&
                        !right.getMTKey().getNote().isSilence() &&
                        (left == null || left.isEmpty() ||
                        left.getMTKey().getNote() == null ||
                        left.getMTKey().getNote().isSilence() ||
                        left.getMTKey().getMelodicAnalisisNoteType() == 'N'))
                {
                    propagated = right;
                }
                else if (melodicPriority)
                {
                    // Both children sound and neither is tagged 'N'. With melodicPriority, an 'H'
                    // child beats a non-'H' one, and two 'H' or two non-'H' children propagate
                    // nothing. Without it, the right child wins unless the left one is 'H'.
                    if (!rightEmpty &&
                            (left.getMTKey().getMelodicAnalisisNoteType() != 'H' ||
                            right.getMTKey().getMelodicAnalisisNoteType() == 'H'))
                    {
                        if (leftEmpty || (left.getMTKey().getMelodicAnalisisNoteType() != 'H' &&
                                right.getMTKey().getMelodicAnalisisNoteType() == 'H'))
                        {
                            propagated = right;
                        }
                    //otherwise, nothing is propagated
                    }
                    else
                    {
                        propagated = left;
                    }
                }
                else
                {
                    if (!rightEmpty && left.getMTKey().getMelodicAnalisisNoteType() != 'H')
                    {
                        propagated = right;
                    }
                    else
                    {
                        propagated = left;
                    }
                }
                // The parent takes over the chosen child's note, notated note, rule and note type,
                // and records the child in propagatedFrom.
                if (propagated != null)
                {
                    this.propagatedFrom = propagated;
                    MetricTreeKey keyPropagated = propagated.getMTKey();
                    MetricTreeKey key = this.getMTKey();
                    key.setNote(keyPropagated.getNote());
                    key.setNotatedNote(keyPropagated.getNotatedNote());
                    key.setMelodicAnalisisRule(keyPropagated.getMelodicAnalisisRule());
                    key.setMelodicAnalisisNoteType(keyPropagated.getMelodicAnalisisNoteType());
                }
            }
        }
    }


    public MetricTreeKey getMTKey()
    {
        return (MetricTreeKey) getKey();
    }

    public final MetricTree getNextLeaf()
    {
        return nextLeaf;
    }

    public final void setNextLeaf(MetricTree nextLeaf)
    {
        this.nextLeaf = nextLeaf;
    }

    public final MetricTree getPreviousLeaf()
    {
        return previousLeaf;
    }

    public final void setPreviousLeaf(MetricTree previousLeaf)
    {
        this.previousLeaf = previousLeaf;
    }

    public MetricTree getMTParent()
    {
        return (MetricTree) getParent();
    }

    /**
     * Collects the deepest non-empty nodes not tagged with a melodic rule
     * @param nodesNotTagged
     */
    public void constructNotMelodicTaggedNotes(Vector<MetricTreeKey> nodesNotTagged)
    {
        // A tagged node stops the descent, so its subtree is skipped. An untagged node adds itself
        // only when none of its descendants was added. The result is the deepest untagged
        // non-empty nodes in left-to-right order, and an untagged non-empty leaf always adds
        // itself.
        if (!isEmpty())
        {
            if (!getMTKey().isTagged())
            {
                int originalSize = nodesNotTagged.size();
                for (int i = 0; i < getNumChildren(); i++)
                {
                    ((MetricTree) getChild(i)).constructNotMelodicTaggedNotes(nodesNotTagged);
                }
                if (originalSize == nodesNotTagged.size())
                {
                    nodesNotTagged.add(getMTKey());
                }
            }
        }
    }

    /**
     * Tags the nodes with melodic analysis rules and then invokes propagateNonEmpty(boolean).
     * @param propagateEmpty Passed to propagateNonEmpty(boolean)
     */
    public void tagMelodicRules(boolean propagateEmpty) throws Exception
    {
        // The loop ends after the first pass that tags and propagates, or at once when nothing is
        // left untagged, so each call runs the three steps at most once.
        boolean ok = false;
        int iteration = 0;
        do
        {
            //1- extract all the nodes which must be tagged
            Vector<MetricTreeKey> nodesNotTagged = new Vector<MetricTreeKey>();
            constructNotMelodicTaggedNotes(nodesNotTagged);

            if (nodesNotTagged.size() == 0)
            {
                ok = true;
            }
            else
            {
                //2- tag all the nodes which must be tagged
                int imax = nodesNotTagged.size();
                for (int i = 0; i < imax; i++)
                {
                    MetricTreeKey keyTesting = nodesNotTagged.get(i);
                    // Nodes with no note or a silent note stay untagged in this pass, though they
                    // still act as neighbours for the others.
                    if (keyTesting.getNote() != null && !keyTesting.getNote().isSilence())
                    {
                        boolean strongPosition = keyTesting.getStrength() == 's';
                        boolean propagatedTestingNote = keyTesting.isContinuation();

                        // These maxima mean unknown: a missing or silent neighbour never matches
                        // any of the interval tests below.
                        float ratiosNotes = Float.MAX_VALUE;
                        int interval12 = Integer.MAX_VALUE;
                        int interval23 = Integer.MAX_VALUE;
                        if (i > 0)
                        {
                            if (nodesNotTagged.get(i - 1).getNote() != null
                                    && !nodesNotTagged.get(i - 1).getNote().isSilence())
                            {
                                // Intervals are MIDI differences in semitones between list
                                // neighbours; e.g. 62 after 60 gives interval12 = 2.
                                interval12 = keyTesting.getNote().getMidiNote() -
                                        nodesNotTagged.get(i - 1).getNote().getMidiNote();
                            }
                        }
                        if (i < imax - 1)
                        {
                            if (nodesNotTagged.get(i + 1).getNote() != null
                                    && !nodesNotTagged.get(i + 1).getNote().isSilence())
                            {
                                interval23 = nodesNotTagged.get(i + 1).getNote().
                                        getMidiNote() - keyTesting.getNote().getMidiNote();
                            }
                        }
                        if (i > 0 && i < imax - 1)
                        {
                            // Product of this duration over each neighbour's duration. E.g. 0.125
                            // between two notes of 0.25 gives 0.5 × 0.5 = 0.25, which passes the ≤
                            // 1 test of rules NT and PT. The first and last entries keep MAX_VALUE
                            // and fail that test.
                            ratiosNotes = (float) keyTesting.getDuration() /
                                    (float) nodesNotTagged.get(i - 1).getDuration() *
                                    ((float) keyTesting.getDuration() /
                                    (float) nodesNotTagged.get(i + 1).getDuration());
                        }

                        // A strong position repeating the previous pitch and then moving by -1, -2
                        // or +1 is tagged rule A with type 'N'.
                        if (strongPosition && interval12 == 0 &&
                                (interval23 == -1 || interval23 == -2 || interval23 == 1))
                        {
                            keyTesting.setMelodicAnalisisRule("A");
                            keyTesting.setMelodicAnalisisNoteType('N');
                        }
                        else if (strongPosition && propagatedTestingNote && interval12 == 0 &&
                                (interval23 == -1 || interval23 == -2 || interval23 == 1))
                        {
                            keyTesting.setMelodicAnalisisRule("S");
                            keyTesting.setMelodicAnalisisNoteType('N');
                        }
                        else if (!strongPosition && ratiosNotes <= 1 &&
                                ((interval12 == -1 || interval12 == -2) && (interval23 == 1 || interval23 == 2) ||
                                (interval12 == 1 || interval12 == 2) && (interval23 == -1 || interval23 == -2)))
                        {
                            // NT: a weak position not longer than its neighbours (by the product),
                            // stepping 1 or 2 semitones in and back in the opposite direction,
                            // e.g. 60, 62, 60.
                            keyTesting.setMelodicAnalisisRule("NT");
                            keyTesting.setMelodicAnalisisNoteType('N');
                        }
                        else if (!strongPosition && ratiosNotes <= 1 &&
                                ((interval12 == -1 || interval12 == -2) && (interval23 == -1 || interval23 == -2) ||
                                (interval12 == 1 || interval12 == 2) && (interval23 == 1 || interval23 == 2)))
                        {
                            // PT: the same step sizes but continuing in one direction, e.g. 60,
                            // 62, 64.
                            keyTesting.setMelodicAnalisisRule("PT");
                            keyTesting.setMelodicAnalisisNoteType('N');
                        }
                        else
                        {
                            // Everything else is tagged 'H', which propagateNonEmpty prefers over
                            // a non-'H' child when melodic priority is on.
                            keyTesting.setMelodicAnalisisRule("H");
                            keyTesting.setMelodicAnalisisNoteType('H');
                        }
                    }
                }
                //3- apply a the bottom-up propagation of non empty nodes
                propagateNonEmpty(propagateEmpty);
                ++iteration;
                if (iteration == 1)
                {
                    ok = true;
                }
            }
        }
        while (!ok);
    }

    /**
     * Prints the subtree in bracket form: each node's pitch, or '_' for empty, silent or note-less
     * nodes, followed by its children in parentheses. E.g. a node holding 60 whose children are 60
     * and a rest prints 60(60,_) when textNotation is 1.
     */
    public StringBuffer toFunctionalString(int textNotation) throws IMException
    {
        StringBuffer text = new StringBuffer();
        toFunctionalString(text, textNotation);
        return text;
    }

    private void toFunctionalString(StringBuffer text, int textNotation) throws IMException
    {
        if (!isEmpty())
        {
            if (getMTKey().getNote() != null && !getMTKey().getNote().isSilence())
            {
                // Notation 1 prints the raw MIDI number; any other value asks the note's calc
                // fields for a pitch string, so those fields must already be computed.
                if (textNotation == 1)
                {
                    text.append(getMTKey().getNote().getMidiNote());
                }
                else
                {
                    if (getMTKey().getNote().getNoteCalcFields() == null)
                    {
                        throw new IMException("The note calc fields is not " +
                                "constructed yet");
                    }
                    try
                    {
                        text.append(getMTKey().getNote().getNoteCalcFields().getPitchString(textNotation));
                    }
                    catch (Exception e)
                    {
                        // Failures of the pitch formatter are rewrapped, so callers only have to
                        // handle IMException.
                        throw new IMException(e);
                    }
                }
            }
            else
            {
                text.append('_');
            }
            if (!isLeaf())
            {
                text.append('(');
                int children = getNumChildren();
                for (int i = 0; i < children; i++)
                {
                    if (i > 0)
                    {
                        text.append(',');
                    }
                    ((MetricTree) getChild(i)).toFunctionalString(text, textNotation);
                }
                text.append(')');
            }
        }
        else
        {
            text.append('_');
        }
    }

    /////////////////////////////////////
    // PROPAGATION RULES - start
    /////////////////////////////////////
    /**
     * Computes bottom-up the pitch propagation following adhoc rules.
     */
    public void propagateAdhocRules() throws IMException, TreeException
    {
        // Starts at level 1 with toLevel set one past the tree's depth; children are removed only
        // where the level tests inside propagate are met.
        propagate(1, this.getDepth() + 1, 0, true);
    }

    /**
     * Assumptions: a possible child is empty, the other is not
     * @param fromLevel
     * @param toLevel
     * @param imetaVoice 0 for the root node
     * @param removeAfter whether children are removed after propagation
     * @throws IMException
     * @throws TreeException
     */
    private void propagate(int fromLevel, int toLevel, int imetaVoice, boolean removeAfter) throws IMException,
            TreeException
    {
        // Post-order: children are propagated first, then this node takes one child's key by the
        // first rule that matches and stores that rule's label on the key.
        if (!isEmpty())
        {

            // Meta-voice numbers are 0 at the root, 1 for its children, then double per level (2,
            // 4, 8, ...).
            int imetaVoiceChildren = (imetaVoice == 0 ? 1 : imetaVoice * 2);
            for (int i = 0; i < getNumChildren(); i++)
            {
                ((MetricTree) getChild(i)).propagate(fromLevel + 1, toLevel, imetaVoiceChildren, removeAfter);
            }

            // The root is never promoted, since promoteNode rejects a node without a parent.
            if (getParent() != null && getNumChildren() > 0)
            {
                //Propagation code - BEGIN
                boolean removeChildren = removeAfter && getLevel() + 1 > toLevel;

                // Rule 6: a single child is taken as it is. Rules 5.1 and 5.2: when one of two
                // children holds no note, the other one is taken.
                if (getNumChildren() == 1)
                {
                    promoteNode(getChild(0), removeChildren, "6");
                }
                //Terminals
                else if (!((MetricTreeKey) getChild(1).getKey()).isNote())
                {
                    promoteNode(getChild(0), removeChildren, "5.1");
                }
                else if (!((MetricTreeKey) getChild(0).getKey()).isNote())
                {
                    promoteNode(getChild(1), removeChildren, "5.2");
                }
                else if (equalKeys((MetricTreeKey) getChild(0).getKey(),
                        (MetricTreeKey) getChild(1).getKey()))
                {
                    // Rule 2: both children have the same pitch, or both are empty, so the left
                    // one is taken.
                    promoteNode(getChild(0), removeChildren, "2");
                //Different heights
                }
                else if (((MetricTree) getChild(0)).originalLevel <=
                        ((MetricTree) getChild(1)).originalLevel - 3)
                {
                    // Rules 3.1 and 3.2: a child whose key came from at least three levels higher
                    // than its sibling's wins; e.g. originalLevel 2 against 5 picks the first
                    // child.
                    promoteNode(getChild(0), removeChildren, "3.1");
                }
                else if (((MetricTree) getChild(1)).originalLevel <=
                        ((MetricTree) getChild(0)).originalLevel - 3)
                {
                    promoteNode(getChild(1), removeChildren, "3.2");
                }
                else if (getParent().getNumChildren() > 1)
                {
                    // Rules 1.3 and 1.4 compare with this node's sibling and take the child other
                    // than the one whose pitch matches the sibling. With no match, rule 4.1 takes
                    // the left child and keeps the children. A node that is its parent's only
                    // child gets none of these.
                    MetricTreeKey keyParentChild = null;
                    int ichildtoKeep;

                    if (getParent().getChild(0) == this)
                    {
                        keyParentChild = (MetricTreeKey) getParent().getChild(1).getKey();
                        ichildtoKeep = 1;
                    }
                    else
                    {
                        keyParentChild = (MetricTreeKey) getParent().getChild(0).getKey();
                        ichildtoKeep = 0;
                    }
                    if (equalKeys((MetricTreeKey) getChild(0).getKey(), keyParentChild))
                    {
                        promoteNode(getChild(1), removeChildren, "1.3");
                    }
                    else if (equalKeys((MetricTreeKey) getChild(1).getKey(), keyParentChild))
                    {
                        promoteNode(getChild(0), removeChildren, "1.4");
                    }
                    else
                    {
                        //Terminal node 
                        //In this case, left child is promoted
                        promoteNode(getChild(0), false, "4.1");
                    }
                }
            }
            // Children are dropped here once the fromLevel counter, which grows by one per
            // recursion step, has reached toLevel.
            if (removeAfter && fromLevel >= toLevel)
            {
                removeChildren();
            }
        //Propagation code - END
        }
    }

    /**
     * Checks if two keys represent the same pitch.
     * @param key1
     * @param key2
     * @return true if both represent an empty key or both not represent it and
     * the keys have the same pitch; false otherwise
     */
    private boolean equalKeys(MetricTreeKey key1, MetricTreeKey key2) throws IMException
    {
        if (key1.isEmpty() && key2.isEmpty())
        {
            return true;
        }
        else if (!key1.isEmpty() && !key2.isEmpty())
        {
            return key1.getPitch() == key2.getPitch();
        }
        return false;
    }

    /**
     * Promotes the key of the given node to this node
     */
    private void promoteNode(Tree node, boolean removeChildren, String rule) throws TreeException
    {
        if (getParent() == null)
        {
            throw new TreeException("Root node is being promoted");
        }
        else
        {
            // This node takes the child's key together with its originalLevel, so rules 3.1 and
            // 3.2 further up see the level where the pitch first appeared.
            setKey(node.getKey());
            originalLevel = ((MetricTree)node).originalLevel;
            if (!(getKey() instanceof MetricTreeKey))
            {
                throw new TreeException("The key of the tree is not a MetricTreeKey");
            }
            else
            {
                // Records the source child, and the rule label on the key this node now holds.
                this.propagatedFrom = node;
                ((MetricTreeKey) this.getKey()).setPropagationRuleApplied(rule);
                if (removeChildren)
                {
                    removeChildren();
                }
            }
        }
    }


    /**
     * Applies melodic analysis for node promotion.
     */
    public void propagateMelodicAnalysisRules() throws Exception
    {
        // Post-order pass that gives each inner node the first child whose sounding note the calc
        // fields mark as harmonic.
        if (!isLeaf())
        {
            for (int i = 0; i < getNumChildren(); i++)
            {
                ((MetricTree) getChild(i)).propagateMelodicAnalysisRules();
            }

            //Get the first harmonic child
            int imelodicPromoted = -1;
            // Remains true only while every child examined is empty; any non-empty child, even a
            // silent one, clears it.
            boolean onlyRests = true;
            for (int i = 0; imelodicPromoted == -1 && i < getNumChildren(); i++)
            {
                MetricTree child = (MetricTree) getChild(i);
                if (!child.isEmpty())
                {
                    MetricTreeKey keyChild = child.getMTKey();
                    if (keyChild.getNote() != null && !keyChild.getNote().isSilence())
                    {
                        if (keyChild.getNote().getNoteCalcFields() != null &&
                                !keyChild.getNote().getNoteCalcFields().isNonHarmonicTone())
                        {
                            imelodicPromoted = i;
                        }
                    }
                    onlyRests = false;
                }
            }
            // Every child is empty, so the children are removed and this node keeps its own key.
            if (onlyRests)
            {
                removeChildren();
            }
            else if (imelodicPromoted == -1)
            {
                // No harmonic child: child 1 is taken when child 0 is silent or its melodic
                // analysis is 'A', and child 0 otherwise. An empty child 0 leaves the index at -1.
                MetricTree child = (MetricTree) getChild(0);
                if (!child.isEmpty())
                {
                    MetricTreeKey keyChild = child.getMTKey();
                    if (keyChild.getNote() != null &&
                            (keyChild.getNote().isSilence() ||
                            (keyChild.getNote().getNoteCalcFields() != null &&
                            keyChild.getNote().getNoteCalcFields().getMelodicAnalysis() == 'A')))
                    {
                        imelodicPromoted = 1;
                    }
                    else
                    {
                        imelodicPromoted = 0;
                    }

                }
                //else: stays -1
            }
            // -1 here means no child was harmonic and child 0 was empty, which is reported as an
            // error.
            if (imelodicPromoted == -1)
            {
                throw new Exception("Cannot promote child " + imelodicPromoted);
            }
            else
            {
                //Then select this child to promote to the parent
                MetricTree child = (MetricTree) getChild(imelodicPromoted);
                propagatedFrom = child;
                MetricTreeKey keyChild = child.getMTKey();
                MetricTreeKey key = this.getMTKey();
                // Only the note and the notated note are copied; the melodic tags of the chosen
                // child are not.
                key.setNote(keyChild.getNote());
                key.setNotatedNote(keyChild.getNotatedNote());
            }
        }
    }

    /**
     * Promotes the leftmost child holding a note, or the first child if none holds one.
     */
    public void propagateAlwaysLeft() throws Exception
    {
        if (!isLeaf())
        {
            int n = getNumChildren();
            int iPropagated = -1;
            for (int i = 0; i < n; i++)
            {
                MetricTree child = (MetricTree) getChild(i);
                // Each child is resolved before it is examined, so an inner child is judged by the
                // note it has just received.
                child.propagateAlwaysLeft();
                if (iPropagated == -1 && child.getMTKey().getNote() != null &&
                        !child.getMTKey().getNote().isSilence())
                {
                    iPropagated = i;
                }
            }
            // With no sounding child, child 0 is taken anyway, so its null or silent note is
            // copied up.
            if (iPropagated == -1)
            {
                logger.info("No note among children, all of them are rests or null");
                iPropagated = 0;
            }

            MetricTree child = (MetricTree) getChild(iPropagated);
            propagatedFrom = child;
            //Then change this key
            MetricTreeKey keyChild = child.getMTKey();
            MetricTreeKey key = getMTKey();
            key.setNote(keyChild.getNote());
            key.setNotatedNote(keyChild.getNotatedNote());
        }
    }

    /**
     * Promotes the rightmost child holding a note, or the first child if none holds one.
     */
    public void propagateAlwaysRight() throws Exception
    {
        if (!isLeaf())
        {
            int n = getNumChildren();
            int iPropagated = -1;
            for (int i = n - 1; i >= 0; i--)
            {
                MetricTree child = (MetricTree) getChild(i);
                // Scanning from the last child makes the first match found the rightmost sounding
                // child.
                child.propagateAlwaysRight();
                if (iPropagated == -1 && child.getMTKey().getNote() != null &&
                        !child.getMTKey().getNote().isSilence())
                {
                    iPropagated = i;
                }
            }
            // The fallback is child 0, the same as in propagateAlwaysLeft.
            if (iPropagated == -1)
            {
                logger.info("No note among children, all of them are rests or null");
                iPropagated = 0;
            }

            MetricTree child = (MetricTree) getChild(iPropagated);
            propagatedFrom = child;
            //Then change this key
            MetricTreeKey keyChild = child.getMTKey();
            MetricTreeKey key = getMTKey();
            key.setNote(keyChild.getNote());
            key.setNotatedNote(keyChild.getNotatedNote());
        }
    }

    /**
     * Every inner node has its note nulled
     */
    public void propagateNone() throws Exception
    {
        if (!isLeaf())
        {
            // Children are cleared first; leaves keep their notes and only inner nodes lose
            // theirs.
            for (int i = getNumChildren() - 1; i >= 0; i--)
            {
                ((MetricTree) getChild(i)).propagateNone();
            }
            MetricTreeKey key = getMTKey();
            key.setNote(null);
            key.setNotatedNote(null);
        }
    }

    /**
     * Dispatches on the codes declared at the top of the class. E.g. 2 and 6 both run
     * tagMelodicRules, with melodic priority off and on respectively; any unknown code throws.
     */
    public void bottomUpPropagation(int propagationMethod) throws Exception
    {
        switch (propagationMethod)
        {
            case PROPAGATION_ADHOC:
                propagateAdhocRules();
                break;
            case MELODIC_ANALYSIS:
                propagateMelodicAnalysisRules();
                break;
            case MELODIC_ANALYSIS_CURRENT:
                tagMelodicRules(false);
                break;
            case ALWAYS_LEFT:
                propagateAlwaysLeft();
                break;
            case ALWAYS_RIGHT:
                propagateAlwaysRight();
                break;
            case NO_PROPAGATE:
                propagateNone();
                break;
            case MELODIC_ANALYSIS_CURRENT_PARTIAL_PROPAGATION:
                tagMelodicRules(true);
                break;
            case PROPAGATION_CHORD_CHANGES:
                propagateChordChanges();
                break;

            default:
                throw new Exception("Invalid propagation method: " + propagationMethod);
        }
    }

    /**
     * Assigns the chord changes to the leaves and propagates a chord to a node
     * when all of its children share it
     */
    public void propagateChordChanges() throws IMException
    {
        //At the root, the chord changes are assigned to the leaf notes
        if (isRoot()) 
        {
            // Only the root call attaches chord changes to the leaf notes, which the recursive
            // calls below then read.
            fillTreeWithChordChanges(song.getMetaelements(ChordChange.class));
        }

        if (!isEmpty())
        {
            MetricTreeKey key = getMTKey();
            if (isLeaf())
            {
                if(key != null && key.getNote() != null)
                {
                    // A leaf takes its note's chord change. A leaf without a note gets none, which
                    // keeps all its ancestors from receiving one.
                    key.setPropagatedChord(key.getNote().getChordChange());
                }
            }
            else 
            {
                boolean same = true;
                MetricTree mt0 = (MetricTree) getChild(0);
                ChordChange changeShown = null;
                // Every child is recursed into even after a mismatch, so all subtrees still get
                // their chords.
                for (int i = 0; i < getNumChildren(); i++)
                {
                    MetricTree mti = (MetricTree) getChild(i);
                    mti.propagateChordChanges();
                    
                    // Sharing holds only while each child has a non-null chord equal to child 0's;
                    // e.g. children carrying chords X, X, Y leave this node without one.
                    if(same) if (mt0 == null || mti == null || mt0.getMTKey() == null|| mti.getMTKey() == null || mti.getMTKey().getPropagatedChord() == null )
                    {
                        same = false;
                    }
                    else
                    {
                        changeShown = mti.getMTKey().getPropagatedChord();
                        if (!mt0.getMTKey().getPropagatedChord().equals(changeShown))
                        {
                            same = false;
                        }
                    }
                }
                if (same && changeShown != null)
                {
                    // The node receives the clone() of the shared chord rather than the child's
                    // own instance.
                    key.setPropagatedChord((ChordChange) changeShown.clone());
                }
            }
        }
    }
}
