/*
 * Serializable record of six fields, including the double QtEsi, set once by its constructor; code
 * in the same package reads the package-private fields directly.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeArticoliSrc implements Serializable {
    int CaId;
    String Ca;
    String CaProd;
    String DesArt;
    String Um;
    double QtEsi;

    public TypeArticoliSrc(int _CaId, String _Ca, String _CaProd, String _DesArt, String _Um, double _QtEsi) {
        CaId = _CaId;
        Ca = _Ca;
        CaProd = _CaProd;
        DesArt = _DesArt;
        Um = _Um;
        QtEsi = _QtEsi;
    }
}
