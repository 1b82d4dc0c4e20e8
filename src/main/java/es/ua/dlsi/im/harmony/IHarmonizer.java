package es.ua.dlsi.im.harmony;

/**
 * Interface for all the harmonization engine
 * 
 */
public interface IHarmonizer 
{
    /**
     * Tags the notes in the song.
     */
    public void tagNotes() throws HarmonyException;
}
