/*
 * Pairs a figure value with its dot count and maps a duration, counted in quarter notes, back to
 * such a pair through a table shared by all calls. The table is filled on the first create call
 * with, for each entry of IMConstants.FIGURES, its plain, single-dotted and double-dotted
 * duration. Only those exact durations succeed; any other value throws.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

import java.util.Hashtable;

/**
 * The Figure class represents a Note Figure
 */
public class Figure {
    protected int figure;
    protected int dots;

    public Figure( int pFigure, int pDotsNumber )
    {
        figure = pFigure;
        dots = pDotsNumber;
    }
    public final int getDots()
    {
        return dots;
    }
    public final void setDots(int pDots)
    {
        dots = pDots;
    }
    public final int getFigure()
    {
        return figure;
    }
    public final void setFigure(int pFigure)
    {
        figure = pFigure;
    }


    /**
     * Keys are Double durations and values are Figure objects; null until the first create call.
     */
    private static Hashtable figures = null;

    /**
     * Create the figure for the given duration
     * @param duration The duration (in quarter multiplications)
     * @return The figure
     * @throws IMException If no figure matches the duration
     */
    public static Figure create( double duration ) throws IMException
    {
        //The first time, fill the figures table
        if ( figures == null )
        {
            figures = new Hashtable();
            for ( int i=0;i<IMConstants.FIGURES.length;i++ )
            {
                Figure fig = new Figure(IMConstants.FIGURES[i],0);
                Double d = new Double(IMConstants.FIGURE_DURATIONS[i]);
                figures.put( d, fig);

                fig = new Figure(IMConstants.FIGURES[i],1);
                // One dot adds half the value and two dots add half plus a quarter, so a quarter
                // (1.0) also yields 1.5 and 1.75.
                d = new Double(IMConstants.FIGURE_DURATIONS[i]*1.5);
                figures.put( d, fig);

                fig = new Figure(IMConstants.FIGURES[i],2);
                d = new Double(IMConstants.FIGURE_DURATIONS[i]*1.75);
                figures.put( d, fig);
            }
        }

        // Lookup uses exact double equality: 0.75 finds a dotted eighth, while 0.74 throws. The
        // same Figure instance comes back on every call for a duration, so setFigure or setDots on
        // a result alters what later callers receive.
        Figure fig = (Figure) figures.get(new Double(duration));
        if ( fig == null )
            throw new IMException( "Cannot find any figure for duration " + duration );
        else
            return fig;

    }
}
