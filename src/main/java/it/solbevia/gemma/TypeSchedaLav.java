/*
 * Serializable record of fifteen fields for one row numbered by Riga. It holds two Ini/Fin pairs
 * for OreLavoro and two for OreViaggio, plus OreLavoro, OreViaggio and KmViaggio. The constructor
 * sets every field from its argument of the same name.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeSchedaLav implements Serializable {
    int Riga;
    String JTecnico;
    String DesTecnico;
    int DLavoro;
    int OreLavoroIni1;
    int OreLavoroFin1;
    int OreLavoroIni2;
    int OreLavoroFin2;
    /**
     * Neither OreLavoro nor OreViaggio is derived here from its Ini/Fin pairs; each holds exactly
     * the value passed to the constructor, and this class never relates them.
     */
    int OreLavoro;
    int OreViaggioIni1;
    int OreViaggioFin1;
    int OreViaggioIni2;
    int OreViaggioFin2;
    int OreViaggio;
    int KmViaggio;

    public TypeSchedaLav(int _Riga, String _JTecnico, String _DesTecnico, int _DLavoro, int _OreLavoroIni1, int _OreLavoroFin1, int _OreLavoroIni2, int _OreLavoroFin2,
                         int _OreLavoro, int _OreViaggioIni1, int _OreViaggioFin1, int _OreViaggioIni2, int _OreViaggioFin2, int _OreViaggio, int _KmViaggio) {
        Riga = _Riga;
        JTecnico = _JTecnico;
        DesTecnico = _DesTecnico;
        DLavoro = _DLavoro;
        OreLavoroIni1 = _OreLavoroIni1;
        OreLavoroFin1 = _OreLavoroFin1;
        OreLavoroIni2 = _OreLavoroIni2;
        OreLavoroFin2 = _OreLavoroFin2;
        OreLavoro = _OreLavoro;
        OreViaggioIni1 = _OreViaggioIni1;
        OreViaggioFin1 = _OreViaggioFin1;
        OreViaggioIni2 = _OreViaggioIni2;
        OreViaggioFin2 = _OreViaggioFin2;
        OreViaggio = _OreViaggio;
        KmViaggio = _KmViaggio;
    }

}
