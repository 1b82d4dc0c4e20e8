/*
 * Base type for timed meta information such as meters, chord changes and MIDI meta events; every
 * subclass must supply a clone.
 */
package es.ua.dlsi.im.model;

public abstract class Metaelement extends TimedElement
{
    public abstract Object clone();
}
