/*
 * Holds a shared single-space string constant for building text.
 */
package es.ua.dlsi.im.model;

public class Literals
{
	public static final String SPACE =  " ";

}
