/*
 * Empty public class in the gemma package, with no members.
 */
package it.solbevia.gemma;

public class DataBindingInfo {
}
