/*
 * Serializable record of IPagina and DesPagina whose constructor always creates SchedaSke as a new
 * empty list, so that list is never null after construction.
 */
package it.solbevia.gemma;

import java.io.Serializable;
import java.util.ArrayList;

public class TypeSchedaPag implements Serializable {
    int IPagina;
    String DesPagina;
    ArrayList<TypeSchedaSke> SchedaSke;

    public TypeSchedaPag(int _IPagina, String _DesPagina) {
        IPagina = _IPagina;
        DesPagina = _DesPagina;
        SchedaSke = new ArrayList<>();
    }
}
