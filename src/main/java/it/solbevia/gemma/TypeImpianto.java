/*
 * Serializable record keyed by ImpiantoId that carries descriptive strings and a list of
 * TypeScheda objects. The constructor sets all eleven fields, and code in the same package reads
 * them directly.
 */
package it.solbevia.gemma;

import java.io.Serializable;
import java.util.ArrayList;

public class TypeImpianto implements Serializable {
    int ImpiantoId;
    int YImpianto;
    String DesImpianto;
    String DesCliente;
    String Marca;
    String Modello;
    String Matricola1;
    String Matricola2;
    String Potenza;
    String Note;
    ArrayList<TypeScheda> Scheda;

    public TypeImpianto(int _ImpiantoId, int _YImpianto, String _DesImpianto, String _DesCliente, String _Marca,
                        String _Modello, String _Matricola1, String _Matricola2, String _Potenza, String _Note, ArrayList<TypeScheda> _Scheda) {
        ImpiantoId = _ImpiantoId;
        YImpianto =_YImpianto;
        DesImpianto = _DesImpianto;
        DesCliente = _DesCliente;
        Marca = _Marca;
        Modello = _Modello;
        Matricola1 = _Matricola1;
        Matricola2 = _Matricola2;
        Potenza = _Potenza;
        Note = _Note;
        // The list reference is stored as given, so changes made through the caller's reference
        // show up here, and a null argument stays null.
        Scheda = _Scheda;
    }
}
