/*
 * A notated group of notes that all share one figure, built complete in the constructor: the array
 * must hold exactly cardinality entries, none null, each with figure itemFigure and no dots. Each
 * note is added through the parent's method and linked back with addToTuplet, and the overriding
 * addNotatedNote refuses any later addition.
 */
package es.ua.dlsi.im.model;

import es.ua.dlsi.im.IMException;

public class Tuplet extends NotatedNotesGroup {
	
	
	private int cardinality;
	private int itemFigure;
	
	public Tuplet(int itemFigure, int cardinality, NotatedNote []notes) throws IMException {	
		// group type of a tuplet
		setGroupType(TUPLET);
		this.cardinality = cardinality;
		this.itemFigure = itemFigure;
		if (notes==null || notes.length!=cardinality) throw new IMException("The tuplet cardinality ("+cardinality+")does not correspond with the notes vector actual parameter: "+(notes==null?"null":String.valueOf(notes.length)));
		for (int c=0; c<notes.length; c++){
			if (notes[c]==null) throw new IMException("The "+c+"th tuplet figure is null");
			if (notes[c].getFigure()!=itemFigure) throw new IMException("The tuplet figure ("+notes[c].getFigure()+") is distinct of one of the notes in the vector actual parameter: "+itemFigure);
			if (notes[c].getDots()>0) throw new IMException("This version only does not support dotted notes in tuplets");
			// This calls the parent's version directly, because this class's own override always
			// throws.
			super.addNotatedNote(notes[c]);
			notes[c].addToTuplet(this);
		}
	}
	
	public void addNotatedNote(NotatedNote note) throws IMException {
		throw new IMException("This method should not be used int tuplets");
	}
	
	public int getCardinality(){
		return cardinality;
	}
	
	public int getItemFigure(){
		return itemFigure;
	}
}
