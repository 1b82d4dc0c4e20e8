/*
 * Signals harmony-analysis failures as an IMException, carrying a message or a wrapped cause.
 */
package es.ua.dlsi.im.harmony;

import es.ua.dlsi.im.IMException;

public class HarmonyException extends IMException
{
    public HarmonyException(String message)
    {
        super(message);
    }
    public HarmonyException(Exception e)
    {
        super(e);
    }
}
