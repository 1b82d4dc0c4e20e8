package es.ua.dlsi.im.harmony;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.SimpleNote;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.tree.MetricTree;
import es.ua.dlsi.im.tree.MetricTreeKey;
import es.ua.dlsi.tree.TreeException;

public class MetricTreeHarmonizer implements IHarmonizer
{
    protected MetricTree metricTree;
    
    public MetricTreeHarmonizer(Song song) throws IMException, TreeException, NoMeterException
    {
        // Adds rests, so that it has continuous time, as Harmonizer does
        song.getUniqueVoice(0).fillUpWithRests();
        song.resetBars();
        // Gets the metric tree
        try
        {
            metricTree = new MetricTree(song, false);
        }
        catch (Exception e)
        {
            throw new TreeException(e.toString());
        }
    }

    public void tagNotes(MetricTree metricTree) throws IMException
    {
        if (metricTree.isLeaf())
        {
            // Algorithm, for a leaf xL:
            // xL empty and parent empty -> R (prob = 1.0), rule = L0
            // xL >= 1 and (xL position is strong -> parent is strong or empty) -> R (prob = 0.9), rule = L1, ** exception: previous tone = current tone AND next tone a second apart AND then silence or nothing -> strange tone (prob = 0.9), rule = L1A
            // xL >= 1 and (xL position is weak -> parent is strong) -> R (prob = 0.9), rule = L2, ** exception: previous and next tones a second apart -> strange tone (prob = 0.9), rule = L2A
            // xL = 2 and (strong -> weak parent, or weak -> empty parent) -> R (prob = 0.9), rule = L3
            // otherwise in that position -> R (prob = 0.5), rule = L3b
            // xL >= 1 and (xL position is weak -> parent is weak) -> untagged, rule = L4

            MetricTreeKey hnote = metricTree.getMTKey();
            MetricTree nextNextMetricTree = null;
            if (metricTree.getNextLeaf() != null)
            {
                nextNextMetricTree = metricTree.getNextLeaf().getNextLeaf();
            }
            MetricTree prevMetricTree = metricTree.getPreviousLeaf();
            MetricTree nextMetricTree = metricTree.getNextLeaf();
            MetricTree parentMetricTree = metricTree.getMTParent(); 
            MetricTreeKey parentHnote = parentMetricTree.getMTKey();
            
            if (hnote.isEmptyWS() && parentHnote.isEmptyWS())
            {
                hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_REAL);
                hnote.setMelodicAnalisisConfidence(1.0d);
                hnote.setMelodicAnalisisRule("L0");
            }
            else if (hnote.getDuration() > 1 || 
                     (hnote.getDuration() == 1 && 
                      (nextMetricTree != null && nextMetricTree.getMTKey().isContinuation())))
            {
                if (hnote.isStrong() && 
                    (parentHnote.isStrong() || parentHnote.isEmptyWS()))
                {
                    if (prevMetricTree != null && prevMetricTree.getMTKey().getPitch() == hnote.getPitch() &&
                        nextMetricTree != null && is2ndInterval(hnote, nextMetricTree.getMTKey()) &&
                        (nextNextMetricTree == null || nextNextMetricTree.getMTKey().isSilence()))
                    {
                        // S
                        hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_STRANGE);
                        hnote.setMelodicAnalisisConfidence(0.9);
                        hnote.setMelodicAnalisisRule("L1A");
                    }
                    else
                    {       
                        // R
                        hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_REAL);
                        hnote.setMelodicAnalisisConfidence(0.9);
                        hnote.setMelodicAnalisisRule("L1");
                    }
                }
                else if (hnote.isWeak() && parentHnote.isStrong())
                {
                    if (prevMetricTree != null && nextMetricTree != null && is2ndInterval(prevMetricTree.getMTKey(), hnote) && 
                                                                            is2ndInterval(hnote, nextMetricTree.getMTKey()))
                    {
                        // S
                        hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_STRANGE);
                        hnote.setMelodicAnalisisConfidence(0.9);
                        hnote.setMelodicAnalisisRule("L2A");
                    }
                    else
                    {
                        // R
                        hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_REAL);
                        hnote.setMelodicAnalisisConfidence(0.9);
                        hnote.setMelodicAnalisisRule("L2");
                    }
                }
                else if ((hnote.isStrong() && parentHnote.isWeak()) ||
                         (hnote.isWeak() && parentHnote.isEmptyWS()))
                {
                    // Real; the confidence depends on the duration
                    if (hnote.getDuration() == 2)
                    {
                        // R
                        hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_REAL);
                        hnote.setMelodicAnalisisConfidence(0.9);
                        hnote.setMelodicAnalisisRule("L3");
                    }
                    else
                    {
                        hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_REAL);
                        hnote.setMelodicAnalisisConfidence(0.5);
                        hnote.setMelodicAnalisisRule("L3b");
                    }
                }
                else if (hnote.isWeak() && parentHnote.isWeak())
                {
                    hnote.setMelodicAnalisisNoteType(HNote.NOTE_TYPE_UNTAGGED);
                    hnote.setMelodicAnalisisRule("L4");
                }
                else
                {
                    throw new HarmonyException("The node position is not supported, parent strength=" + parentHnote.getStrength() + ", this strength= " + hnote.getStrength() + ", duration = " + hnote.getDuration() + ", pitch = " + hnote.getPitch());
                }
            }
        }
        else
        {
            for (int i = 0, l = metricTree.getNumChildren(); i < l; i++)
            {
                // Not a leaf: process each child
                tagNotes((MetricTree) metricTree.getChild(i));
            }
        }
    }
    
    public void tagNotes() throws HarmonyException
    {
        try
        {
            tagNotes(metricTree);
        }
        catch (IMException e)
        {
            throw new HarmonyException(e);
        }
    }
    
    private static int interval(MetricTreeKey node1, MetricTreeKey node2) throws IMException
    {
        return node2.getPitch() - node1.getPitch();
    }
    
    private static boolean is2ndInterval(MetricTreeKey note1, MetricTreeKey note2) throws IMException
    {
        int interval = note1.getPitch() - note2.getPitch();
        if (interval < 0)
        {
            interval = -interval;
        }
        return interval ==1 || interval == 2;
    }
    
    private static boolean is2ndDescInterval(MetricTreeKey note1, MetricTreeKey note2) throws IMException
    {
        int interval = note1.getPitch() - note2.getPitch();
        return interval ==1 || interval == 2;
    }
   
    private long silence(SimpleNote note1, SimpleNote note2)
    {
        return note2.getTime() - note1.getEndTime();
    }

    /// <summary>
    /// Gets the root metric tree
    /// </summary>
    public final MetricTree getMetricTree()
    {
        return metricTree;
    }
}
