/*
 * Declares a marker interface with no methods or constants.
 */
package es.ua.dlsi.im.tree;

public interface IPolyphonicKeyDecorator {
}
