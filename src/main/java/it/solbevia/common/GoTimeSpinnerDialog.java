package it.solbevia.common;

import android.app.TimePickerDialog;
import android.content.Context;

import java.lang.reflect.Field;

// Dialog di selezione dell'orario basato su TimePickerDialog
public class GoTimeSpinnerDialog extends TimePickerDialog
{
    /**
     * Step in minutes for the picker; nothing in this class reads it.
     */
    private static final int TIME_PICKER_INTERVAL=15;

    // <editor-fold defaultstate="collapsed" desc="Funzioni pubbliche">
    public GoTimeSpinnerDialog(Context context,OnTimeSetListener callBack,int hour,int minute,boolean is24HourView)
    {
        super(context,callBack,hour,minute,is24HourView);
    }
    public GoTimeSpinnerDialog(Context context,int theme,OnTimeSetListener callBack,int hour,int minute,boolean is24HourView)
    {
        super(context,theme,callBack,hour,minute,is24HourView);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni di reflection">
    private static Field findField(Class objectClass,Class fieldClass,String expectedName)
    {
        try
        {
            // Try to find a field with a given (expected) name
            Field field = objectClass.getDeclaredField(expectedName);
            field.setAccessible(true);
            return field;
        }
        catch (NoSuchFieldException ex) {} // ignore

        // Search for the first field of the matching type
        for (Field field : objectClass.getDeclaredFields())
        {
            if (field.getType() == fieldClass)
            {
                field.setAccessible(true);
                return field;
            }
        }

        return null;
    }
    // </editor-fold>
}
