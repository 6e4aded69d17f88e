/*
 * Serializable flat record of twenty-two fields that combines document values, ImpiantoId and
 * SchedaId with the booleans Compilato and Firmato. The constructor sets twenty-one of them from
 * its arguments.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeRasRig implements Serializable {
    int Anno;
    String JSeqDoc;
    int YDoc;
    int DDoc;
    String DesCliente;
    String DesSintetica;
    String DesProblema;
    String DesIntervento;
    int ImpiantoId;
    int YImpianto;
    String DesImpianto;
    String Marca;
    String Modello;
    String Matricola1;
    String Matricola2;
    int RigaManId;
    int RigaIntId;
    int SchedaId;
    String JTecnico;
    boolean Compilato;
    boolean Firmato;
    /**
     * Selected is not a constructor argument: it starts false for every new instance, and since
     * this class has no methods, only code outside it changes it.
     */
    boolean Selected;

    /**
     * The arguments map one-to-one and in order onto the fields of the same name without the
     * leading underscore; no value is checked or converted.
     */
    public TypeRasRig(int _Anno, String _JSeqDoc, int _YDoc, int _DDoc, String _DesCliente, String _DesSintetica, String _DesProblema, String _DesIntervento,
                   int _ImpiantoId, int _YImpianto, String _DesImpianto, String _Marca, String _Modello, String _Matricola1, String _Matricola2,
                   int _RigaManId, int _RigaIntId, int _SchedaId, String _JTecnico, boolean _Compilato, boolean _Firmato) {
        Anno = _Anno;
        JSeqDoc = _JSeqDoc;
        YDoc = _YDoc;
        DDoc = _DDoc;
        DesCliente = _DesCliente;
        DesSintetica = _DesSintetica;
        DesProblema = _DesProblema;
        DesIntervento = _DesIntervento;
        ImpiantoId = _ImpiantoId;
        YImpianto =_YImpianto;
        DesImpianto = _DesImpianto;
        Marca = _Marca;
        Modello = _Modello;
        Matricola1 = _Matricola1;
        Matricola2 = _Matricola2;
        RigaManId = _RigaManId;
        RigaIntId = _RigaIntId;
        SchedaId = _SchedaId;
        JTecnico = _JTecnico;
        Compilato = _Compilato;
        Firmato = _Firmato;
        Selected = false;
    }
}
