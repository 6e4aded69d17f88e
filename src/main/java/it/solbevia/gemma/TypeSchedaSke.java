/*
 * Serializable record of nine constructor-set values, among them TpRiga, TpControllo, TpEdit,
 * Lunghezza, NDecimali and the String Value, plus a list of TypeSchedaSkeCbo entries.
 */
package it.solbevia.gemma;

import java.io.Serializable;
import java.util.ArrayList;

public class TypeSchedaSke implements Serializable {
    int RigaId;
    String DesRiga;
    String TpRiga;
    String TpControllo;
    String TpEdit;
    int Lunghezza;
    int NDecimali;
    int NrRigheMulti;
    String Value;
    ArrayList<TypeSchedaSkeCbo> SchedaSkeCbo;

    public TypeSchedaSke(int _RigaId, String _DesRiga, String _TpRiga, String _TpControllo, String _TpEdit, int _Lunghezza, int _NDecimali, int _NrRigheMulti, String _Value) {
        RigaId = _RigaId;
        DesRiga = _DesRiga;
        TpRiga = _TpRiga;
        TpControllo = _TpControllo;
        TpEdit = _TpEdit;
        Lunghezza = _Lunghezza;
        NDecimali = _NDecimali;
        NrRigheMulti = _NrRigheMulti;
        Value = _Value;
        // The list always starts empty and non-null; because this class has no methods, entries
        // can only be added by code outside it.
        SchedaSkeCbo = new ArrayList<>();
    }
}
