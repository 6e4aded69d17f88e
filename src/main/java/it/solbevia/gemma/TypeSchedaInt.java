/*
 * Serializable record of ten package-private fields with no constructor, so every field starts at
 * Java's default of null, 0 or false.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeSchedaInt implements Serializable {
    String JTecnico;
    int DIntervento;
    String DesIntervento;
    String Note;
    String FirmaCliente;
    String FirmaTecnico;
    int OreViaggio;
    int KmViaggio;
    boolean Compilato;
    boolean Firmato;
}
