/*
 * Serializable record of nine fields, held in the Scheda list of TypeImpianto and also carrying
 * its own ImpiantoId. The constructor copies each argument unchanged into the field of the same
 * name, and code in the same package reads them directly.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeScheda implements Serializable {
    int SchedaId;
    int ImpiantoId;
    String JScheda;
    String DesScheda;
    String TpScheda;
    String DesTpScheda;
    boolean Modificabile;
    int YScheda;
    int DScheda;

    public TypeScheda(int _SchedaId, int _ImpiantoId, String _JScheda, String _DesScheda, String _TpScheda, String _DesTpScheda, boolean _Modificabile, int _YScheda, int _DScheda) {
        SchedaId = _SchedaId;
        ImpiantoId = _ImpiantoId;
        JScheda = _JScheda;
        DesScheda = _DesScheda;
        TpScheda = _TpScheda;
        DesTpScheda = _DesTpScheda;
        Modificabile = _Modificabile;
        YScheda = _YScheda;
        DScheda = _DScheda;
    }
}
