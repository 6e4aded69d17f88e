/*
 * Serializable record that pairs a DesCbo string with a ValCbo string under RigaId and Riga, the
 * type held in the SchedaSkeCbo list of TypeSchedaSke.
 */
package it.solbevia.gemma;

import java.io.Serializable;

public class TypeSchedaSkeCbo implements Serializable {
    int RigaId;
    int Riga;
    String DesCbo;
    String ValCbo;

    public TypeSchedaSkeCbo(int _RigaId, int _Riga, String _DesCbo, String _ValCbo ) {
        RigaId = _RigaId;
        Riga = _Riga;
        DesCbo = _DesCbo;
        ValCbo = _ValCbo;
    }
}
