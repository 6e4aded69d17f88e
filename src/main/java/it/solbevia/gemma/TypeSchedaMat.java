/*
 * Serializable record of six fields for one row numbered by Riga, with the quantity Qt held as a
 * double; the constructor copies each argument unchanged.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeSchedaMat implements Serializable {
    int Riga;
    int CaId;
    String Ca;
    String DesArt;
    String Um;
    double Qt;

    public TypeSchedaMat(int _Riga, int _CaId, String _Ca, String _DesArt, String _Um, double _Qt ) {
        Riga = _Riga;
        CaId = _CaId;
        Ca = _Ca;
        DesArt = _DesArt;
        Um = _Um;
        Qt = _Qt;
    }
}
