/*
 * Adds nothing to TimedElement; it is a bare timed marker type.
 */
package es.ua.dlsi.im.model;

public class Mark extends TimedElement {
}
