/*
 * Estimates the key of a song by scoring all 24 major and minor keys on every node of a metrical
 * tree built from the song. The constructor builds the tree and the key list. segmentate runs
 * calcKeyWheight, which walks the tree bottom-up, scores each node's pitch classes against
 * chord-shape rules in calTonalitiesProbabilities and belongsToChord, and adds every child's
 * per-key weights into its parent, so the root holds whole-song totals. Weights are zero or
 * negative, so lower means a better fit; getBestKeySegmentation relies on this when it picks a
 * minimum-cost key path over a node's children, paying extra for each key switch.
 */
package es.ua.dlsi.im.harmony;

import es.ua.dlsi.im.IMException;
import es.ua.dlsi.im.Logging;
import es.ua.dlsi.im.NoKeyChangeException;
import es.ua.dlsi.im.NoMeterException;
import es.ua.dlsi.im.model.KeyChange;
import es.ua.dlsi.im.model.Metaelement;
import es.ua.dlsi.im.model.Note;
import es.ua.dlsi.im.model.Song;
import es.ua.dlsi.im.model.Voice;
import es.ua.dlsi.im.tree.PolyphonicSongTree;
import es.ua.dlsi.im.tree.PolyphonicSongTreeKey;
import es.ua.dlsi.im.tree.QTreeExporter;
import es.ua.dlsi.im.tree.TonalityTreeKey;
import es.ua.dlsi.tree.ExportTreeException;
import es.ua.dlsi.tree.TreeException;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

public class TreeKeyFinder {

    Logger logger = Logging.getLogger(TreeKeyFinder.class.getName());
    
    /**
     * Built once in the constructor; calcKeyWheight later stores a TonalityTreeKey as the
     * decorator of each node's key.
     */
    private PolyphonicSongTree tree;
    /**
     * The 24 candidate keys, laid out so that index 2t+0 is tonic t major and 2t+1 is tonic t
     * minor; getBestKeySegmentation decodes indices with /2 and %2 by this same layout.
     */
    private KeyChange[] keys = null;
    
    /**
     * Static, so one setting is shared by every instance; setDebug also writes this static field.
     */
    public static boolean debug = false;
    private Song song;
    
    public TreeKeyFinder(Song song, String centralRYTHMAttribute) throws TreeException, NoMeterException, IMException, IOException {
        this.song = song;
        
        /* Guardar los cambios de armadura pues se van a calcular*/
        Vector cambiosArmadura = this.song.getMetaelements(KeyChange.class);
        
        // The tree is populated while the song carries a single C-major key at time 0 rather than
        // its own key changes.
        song.setUniqueKey(new KeyChange(0, 0, 'M'));
        this.tree = new PolyphonicSongTree(null);
                        
        // The finally block puts the saved key changes back even if populating the tree throws.
        try {
            this.tree.populateWithMeters(song, 1, 0, 8, true);
        } finally {
            /* Devolver los cambios de armadura a la cancion*/
            song.setKeyChanges(cambiosArmadura);
        }
                        
        
        // Example of the layout: tonality 7 gives keys[14] = 7 major and keys[15] = 7 minor.
        keys = new KeyChange[24]; //Crear las 24 claves mayor y menor        
        int i=0;
        char[] modes = { 'M', 'm'};
        for (int tonality=0; tonality<12 ; tonality++) {
            for (int mode=0; mode<modes.length; mode++) {
                keys[i] = new KeyChange(0, tonality, modes[mode]);
                i++;
            }
        }
    }
                    
    public KeyChange[] segmentate() throws NoMeterException, IMException, NoKeyChangeException, ExportTreeException {
        KeyChange[] bests = new KeyChange[1];
        
        // The exported tree shows the structure before any weights are attached.
        if (debug) {
            File f = new File("/tmp/keytree.tex");
            QTreeExporter qt = new QTreeExporter();
            qt.exportTree(f, this.tree);
        }
        // Must run before any decorator is read below, since calcKeyWheight is what sets them.
        calcKeyWheight(this.tree);
        if (debug) {
            for (int m=0;m<this.tree.getNumChildren();m++) {
                System.out.println("\nMeasure "+(m+1));
                // Each child of the root is printed as one measure.
                PolyphonicSongTree ja = (PolyphonicSongTree) this.tree.getChild(m);
                TonalityTreeKey ttk = (TonalityTreeKey) ((PolyphonicSongTreeKey) ja.getKey()).getDecorator();
                bests = ttk.bestWheight();
                for (int b=0;b<bests.length;b++)
                    System.out.println(bests[b].toString());
            }
        }
                
        // Sums the signature ratios of the alteration table.
        Hashtable alteraciones = bestTonalityFromAlterations(this.song);
        KeyChange keyS = null;
        double tonalidadAlteraciones = 0;
        double totalTonalidadAlteraciones = 0;
        for (Iterator k = alteraciones.entrySet().iterator();k.hasNext();) {
            
            Map.Entry entradaTabla = (Map.Entry) k.next();
            totalTonalidadAlteraciones += ((Double)entradaTabla.getValue()).doubleValue();
        }
        
        // After calcKeyWheight the root's decorator holds, per key, the sum of its own weight and
        // all its descendants' weights.
        TonalityTreeKey ttk = (TonalityTreeKey) ((PolyphonicSongTreeKey) this.tree.getKey()).getDecorator();
        
        bests = ttk.bestWheight();
        
        return bests;
    }
    
    private TonalityTreeKey calTonalitiesProbabilities(PolyphonicSongTree pst) throws IMException {
        int n;
        // Starts above the MIDI range so the first sounding pitch always replaces it.
        int lastBassNote = 129;
        TonalityTreeKey ttk = new TonalityTreeKey();
        Vector notes;
        
        notes = ((PolyphonicSongTreeKey)pst.getKey()).getData();
            
        //Calcular notas presentes
        int []presentNotes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int numNotes = 0;
        
        for (n=0;n<notes.size();n++) {
            Note nota = (Note) notes.get(n);
            if (!nota.isSilence()) {
                int pitch = nota.getMidiNote();
                if (pitch<lastBassNote)
                    lastBassNote = pitch;
                int note = pitch%12;                
                if (presentNotes[note]==0) {
                    presentNotes[note] = 1;
                    numNotes++;
                }
            }            
        }
        // ppn lists the present pitch classes in ascending order; it is empty when the node has
        // only silences, and then every key gets weight 0.
        int [] ppn = new int [numNotes];
        int index = 0;
        for (int note=0;note<presentNotes.length;note++) {
            if (presentNotes[note]!=0) {
                ppn[index] = note;
                index++;
            }
        }
        StringBuffer tabs=new StringBuffer();
        if (debug) {
            StringBuffer sb = new StringBuffer();
            for (int t=1;t<pst.getLevel();t++)
                tabs.append('\t');
            sb.append(tabs);
            sb.append("Tree data at level: "+pst.getLevel()+": "+pst.getKey().toString()+"\n");
            sb.append(tabs);
            sb.append("Without octave ...: ");
            for (int j=0; j<ppn.length;j++)
                sb.append(ppn[j]+",");
            System.out.println(sb.toString());
        }
        
                
        // Each key is scored independently, and its weight goes into ttk in the same order as
        // this.keys.
        for (int key=0;key<(this.keys).length;key++) {
            int nPrimario = 0;
            int nPrimarioOmni = 0;
            int nNotasDentro = 0;
                        
            int []nPrimarioAcordes = new int[7];
            int []nPrimarioSeptima = new int[7];
            for (int i=0;i<nPrimarioAcordes.length;i++) {
                nPrimarioAcordes[i]=0;
                nPrimarioSeptima[i]=0;
            }
            
            // Per-key tallies of degrees and chord tones, filled below.
            int []contenidoIntervalo = {0,0,0,0,0,0,0,0,0,0,0};
            //Count degrees and chord tones of the present notes
            for (int p=0; p<ppn.length; p++) {
                int interv = this.keys[key].intervalFromKey(ppn[p]);
                int grado = this.keys[key].getDegree(interv);
                switch (grado) {
                    case 1:
                    case 4:
                    case 5:
                        nPrimarioOmni++;
                        nNotasDentro++;
                        break;
                    case 3:
                        nPrimario++;
                        nNotasDentro++;
                        break;
                    case 0:
                        break;
                    default:
                        nNotasDentro++;
                }
                for (int c=0;c<nPrimarioAcordes.length;c++) {
                    if (KeyChange.CHORDS[this.keys[key].getIMode()][c][interv]==1)
                        nPrimarioAcordes[c]++;
                    if (KeyChange.SEVENTH[this.keys[key].getIMode()][c][interv]==1)
                        nPrimarioSeptima[c]++;
                }
            }
            
            //Mark the intervals present from the key
            int cont = 0;
            // Present pitch classes re-expressed as intervals from this key, as the 12-slot vector
            // that belongsToChord compares with the rules.
            int []clases = {0,0,0,0,0,0,0,0,0,0,0,0};
            for (int p=0; p<ppn.length; p++) {
                int interv = this.keys[key].intervalFromKey(ppn[p]);       
                clases[interv] = 1;
            }
           //Reglas a aplicar
            int []rI = { 1, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0};
            int []rVI = { 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0};
            int []rV = { 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, 0, 1};
            int []rVII = { 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1};
            int []rVIIm = { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
            int wheight = 0;            
            double cumpleRegla;
                       
            if (this.keys[key].getMode()=='M') {
                if ((cumpleRegla = belongsToChord(rV,clases))!=0) {                
                    ruleOutput("RV:"+cumpleRegla+" "+this.keys[key].toLongString());
                    // Example: intervals 5, 7 and 11 present, 2 absent and nothing else gives a
                    // score of 0.5, so the weight is -(int)25.0 = -25; with 2 present and one
                    // extra class the score is 0.8 and the weight -40.
                    wheight = -((int) (50 * cumpleRegla));
                } else {
                    if ((cumpleRegla = belongsToChord(rVII,clases))!=0) {
                        ruleOutput("RVII:"+cumpleRegla+" "+this.keys[key].toLongString());
                        wheight = -((int) (40 * cumpleRegla));
                    } else {
                        if ((cumpleRegla = belongsToChord(rI,clases))!=0) {                        
                            ruleOutput("RI:"+cumpleRegla+" "+this.keys[key].toLongString());
                            wheight = -((int) (20 * cumpleRegla));
                        } else {
                            if ((cumpleRegla = belongsToChord(rVI,clases))!=0) {                        
                                ruleOutput("RVI:"+cumpleRegla+" "+this.keys[key].toLongString());
                                wheight = -((int) (10 * cumpleRegla));
                            }
                        }
                        
                    }
                    
                }
            } else {
                if ((cumpleRegla = belongsToChord(rVIIm,clases))!=0) {                
                    ruleOutput("RVIIm:"+cumpleRegla+" "+this.keys[key].toLongString());
                    wheight = -((int) (40 * cumpleRegla));
                }
            }
            
            
            
            
            // A key matching no rule is still added, with weight 0.
            ttk.addTonality(this.keys[key],wheight);
            if (debug && wheight!=0.0) {
                System.out.println(tabs+"\t-- Key "+this.keys[key].toString()+" --------->"+wheight);
            }
        }
        
        return ttk;
    }
    
    /// Indicate if tirada notes belong to rule
    double belongsToChord(int []rule, int []tirada) {
        int applies = 0;
        double diluted = 0.0;
        int mustApplies = 0;
        for (int i=0;i<12;i++) {
            if (rule[i]==1) {
                if (tirada[i]==0)
                    return 0;
                continue;
            }
            if (rule[i]==2) {
                mustApplies++;
                if (tirada[i]!=0)
                    applies++;               
                continue;
            }
            
            if (tirada[i]!=0) {
                diluted += 0.2;
            }
        }
        
        if (applies==mustApplies)
            return 1 - diluted;
        if (applies==mustApplies-1)
            return 0.5 - diluted;
        return 0;
    }
    
    private void ruleOutput(String msg) {
        if (debug)
            System.out.println(msg);
    }
    
    
    /**
     * Post-order walk: children are scored before their parent, because the parent's total reads
     * each child's finished decorator.
     */
    private void calcKeyWheight(PolyphonicSongTree pst) throws IMException {
        TonalityTreeKey ttk;
                
        // A leaf is scored from its own notes only.
        if (pst.isLeaf()) { //Esto es un compas, calcular probabilidades de notas que aparecen
            ttk = calTonalitiesProbabilities(pst);
            ttk.rank();
            ((PolyphonicSongTreeKey)pst.getKey()).setDecorator(ttk);
        } else {
            PolyphonicSongTreeKey pstk = (PolyphonicSongTreeKey) pst.getKey();
            Vector data = pstk.getData();
            
            //Declarar matriz que guarda la relacion de ajuste a tonalidad de hijos.
            float [][] wheight = new float[this.keys.length][pst.getNumChildren()];
            for (int h=0,length=pst.getNumChildren();h<length;h++) {
                
                if (debug && pst.isRoot())
                    System.out.println("**** Subtree "+(h+1)+"*****");
                PolyphonicSongTree hijo = (PolyphonicSongTree) pst.getChild(h);
                calcKeyWheight(hijo);
                // For an inner child this is already its subtree total, so the sums below
                // accumulate down the whole tree.
                TonalityTreeKey ttk2 = (TonalityTreeKey) ((PolyphonicSongTreeKey)hijo.getKey()).getDecorator();
                for (int key=0;key<this.keys.length;key++) {
                    wheight[key][h] = ttk2.getTonalityWheight(this.keys[key]);
                }
            }
            
            //Calcular tonalidades en datos de pst
            ttk = calTonalitiesProbabilities(pst);
            ttk.rank();
            ((PolyphonicSongTreeKey)pst.getKey()).setDecorator(ttk);
            
            //Suma recursiva de tonalidades        
            TonalityTreeKey ttko = new TonalityTreeKey();
            for (int key=0;key<this.keys.length;key++) {
                // Example: own weight -20 for a key plus children at -40 and 0 gives -60 for that
                // key at this node.
                float mio = ttk.getTonalityWheight(this.keys[key]);
                for (int i=0,length=pst.getNumChildren();i<length;i++) {
                    mio += wheight[key][i];
                }
                ttko.addTonality(this.keys[key], mio);
            }        
            ttko.rank();
            PolyphonicSongTreeKey ptk = (PolyphonicSongTreeKey) pst.getKey();
            // Replaces the own-notes decorator set above, so parents see only this subtree total.
            ptk.setDecorator(ttko);
        }        
    }
    
    
    
    private KeyChange getBestKeySegmentation(PolyphonicSongTree pst) throws NoMeterException, IMException, NoKeyChangeException {
        //Eliminar las armaduras del modelo antes de continuar       
        for (Iterator m = this.song.getMetaelements().iterator(); m.hasNext(); ) {
            Metaelement met = (Metaelement) m.next();
            if (met.getClass()==KeyChange.class)
                m.remove();
        }
        if (this.song.getMetaelements(KeyChange.class).size()>0)
            throw new IMException("Key changes badly removed");
                
        int init = 0;
        // Assumes pst has at least one child; each child is one column of the cost grid.
        int nC = pst.getNumChildren();
        float[][] coste = new float[24][nC];
        int[][] origen = new int[24][nC];
                                        
        /* Inicializar la malla con los valores en la columna 0*/

        for (int k=0; k<24; k++) {
            PolyphonicSongTree pstHijo = (PolyphonicSongTree) pst.getChild(init);            

            // Column 0 starts from the first child's weight for each key, with -1 as the
            // start-of-path marker.
            coste[k][init] = ((TonalityTreeKey)((PolyphonicSongTreeKey) pstHijo.getKey()).getDecorator()).getTonalityWheight(this.keys[k]);
            origen[k][init] = -1;
        }
                        
        /* Extender la malla de costes */

        for (int d = (init + 1); d < nC; d++) { // Para todas las columnas
            PolyphonicSongTree pstHijo = (PolyphonicSongTree) pst.getChild(d);
            for (int k = 0; k < 24; k++) {
                float costeMinimo = Float.MAX_VALUE;
                int estadoAnteriorOptimo = -1;
                for (int ka = 0; ka < 24; ka++) { // Para todas las filas
                    TonalityTreeKey ttkHijo = ((TonalityTreeKey) ((PolyphonicSongTreeKey) pstHijo.getKey()).getDecorator());
                    float a = ttkHijo.getTonalityWheight(this.keys[k]);
                    float costeTemporal = a + coste[ka][d - 1];
                    if (ka != k) {
                        costeTemporal += 5.0f; // penaliza cambios de tonalidad
                    }
                    // Strict comparison keeps the lowest ka on ties.
                    if (costeTemporal < costeMinimo) {
                        costeMinimo = costeTemporal;
                        estadoAnteriorOptimo = ka;
                    }
                }
                coste[k][d] = costeMinimo;
                origen[k][d] = estadoAnteriorOptimo;
            }
        }

        /* Calcular el error minimo en la columna final*/

        int nEpoca = -1;
        float costeMelodiaMinimo = Float.MAX_VALUE;
        for (int k = 0; k < 24; k++) {
            float costeTemporal = coste[k][nC - 1];
            // Ties again go to the lowest key index.
            if (costeTemporal < costeMelodiaMinimo) {
                nEpoca = k;
                costeMelodiaMinimo = costeTemporal;
            }
        }

        // Reconstruir el mejor camino desde el estado final

        int bgn = nC - 1; // end of best path
        int best[] = new int[nC];
        best[nC - 1] = nEpoca;
        // Follows the stored predecessors back from the best final key to rebuild one key per
        // child.
        for (int k = (bgn - 1); k >= 0; k--) {
            best[k] = origen[nEpoca][k + 1]; // construir el camino a la inversa
            nEpoca = best[k];
        }

        /* Number of segments per tonality*/
        int [] estadotonal = new int[24];
        for (int k=0;k<24;k++)
            estadotonal[k] = 0;


        int nombreTonal = -1;
        long compasInicio = 0;
        int nombreTonalActual;
        int j;
        // A KeyChange is added only where the chosen key differs from the previous child's, so a
        // run of equal keys yields one change.
        for (j = 0; j < nC; j++) {
            nombreTonalActual = best[j];
            if (nombreTonalActual != nombreTonal) {
                nombreTonal = nombreTonalActual;

                    // Para que su inicio coincida con inicio de compas

                compasInicio = j * this.song.getMeasureDuration();

                // Inverts the layout of this.keys: index 15 gives tonic 7, minor.
                int tonica = best[j] / 2;
		char modo = ((best[j] % 2) == 0 ? 'M' : 'm');                

                KeyChange keyChange = new KeyChange(compasInicio, tonica, modo);                                
                this.song.addMetaelement(keyChange);
                estadotonal[nombreTonalActual]++;
            }
        }

        // Returns the song's first key change after the new ones have been added.
        return this.song.getFirsKeyChange();
    }
    
    public void setDebug(boolean value) {
        this.debug = value;
    }       
    
    /**
     * Accumulates, per pitch class, the total duration of sounding notes measured in units of song
     * resolution; indexing by getFoldedPitch()-1 needs folded pitches in 1..12.
     */
    public Hashtable bestTonalityFromAlterations(Song song) throws IMException {
        // Definir datos
        double[] alteraciones = {0,0,0,0,0,0,0,0,0,0,0,0};
        double resolution = song.getResolution();
        int nvoices = song.getNumVoices();
        for (int v=0;v<nvoices;v++) {
            Voice voice = song.getVoice(v);
            int nNotes = voice.getNumNotes();
            for (int n=0;n<nNotes;n++) {
                Note note = voice.getNote(n);
                if (!note.isSilence()) {                    
                    alteraciones[note.getFoldedPitch()-1] += note.getDuration()/resolution;
                }
            }
        }
        
        return bestTonalityFromAlterations(alteraciones);
    }
    
    protected Hashtable bestTonalityFromAlterations(double [] alteraciones) {
        //Marcar las notas alteradas de cada armadura
        int [][]sharps = new int[7][12];
        int [][]flats  = new int[7][12];              
        int cantidad = 1;
        for (int k = 0; k < 7; k++) { //Para todas las posibles tonalidades        
            for (int n = 0; n < 12; n++) {
                sharps[k][n] = 0;
                flats[k][n] = 0;
            }
            for (int col = 0; col < cantidad; col++) {
                sharps[k][KeyChange.SHARPS_FIFTHS_CIRCLE[col]] = 1;
                flats[k][KeyChange.FLATS_FIFTHS_CIRCLE[col]] = 1;
            }
            cantidad++;
        }
        //Calculo de la relacion de alteraciones por armadura
        double maxSharpPac = 0;
        double maxBmolPac = 0;
        int keySign1 = -1, keySign2 = -1;
        KeyChange best1;
        KeyChange best2;
        
        double alterEntenderEscala = 0;
        Hashtable tabla = new Hashtable();  
        for (int k=0;k<7;k++) {
            double sharpsPac = 0;
            double flatsPac = 0;
            double sharpsBmol = 0;
            double flatsSharp = 0;
            for (int i=0;i<12;i++) {                
                // Pac sums duration on the signature's marked classes; the Bmol and Sharp sums
                // read the neighbouring class one below (for sharps) or one above (for flats),
                // wrapping modulo 12.
                sharpsPac += sharps[k][i] * alteraciones[i];
                flatsPac += flats[k][i] * alteraciones[i];
                sharpsBmol += sharps[k][i] * alteraciones[(12 + i - 1) % 12];
                flatsSharp += flats[k][i] * alteraciones[(i + 1) % 12];
            }
            alterEntenderEscala += sharpsPac + flatsPac + sharpsBmol + flatsSharp;            
            // The 1 added in the divisor prevents division by zero when no neighbour sounds.
            // Example: 3.0 on marked classes and 1.0 on their neighbours gives 3 / (1 + 1) = 1.5.
            sharpsPac = sharpsPac/(1+sharpsBmol);
            flatsPac = flatsPac/(1+flatsSharp);                                    
            // Each row k yields two entries: the sharps ratio under the major key of signature k+1
            // and the flats ratio under the minor key of signature -k-1.
            best1 = 
                        new KeyChange(0, 
                                      KeyChange.getKeyFromKeySignature(k+1, 'M'),
                                      'M');
            
            best2 = 
                        new KeyChange(0, 
                                      KeyChange.getKeyFromKeySignature(-k-1, 'm'),
                                      'm');
            
            tabla.put(best1,new Double(sharpsPac));
            tabla.put(best2,new Double(flatsPac));
            
        }
        return tabla;
    }
   
}
