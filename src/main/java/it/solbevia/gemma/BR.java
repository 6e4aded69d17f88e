package it.solbevia.gemma;

/**
 * A convenient access to Data Binding Components
 */
public class BR {
  public static final int _all = 0;
}
