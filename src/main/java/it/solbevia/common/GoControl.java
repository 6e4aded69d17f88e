/*
 * Builds a vertical form field out of a label and three inputs that are all created once: a text
 * field, a check box and a drop-down. Only the input that fits the edit type is shown, and the
 * drop-down takes over as soon as spinner items exist. Every setting change reruns applySettings,
 * which switches visibility, keyboard and editability and then re-reads the baseline value. While
 * setValue or applySettings write into the inputs, they raise mSettingValue so the input listeners
 * stay quiet. User edits go through fireValueChanged, which pairs getValue with mLastValue. The
 * drop-down choice is tracked in mSpinnerPosition rather than read back from the Spinner.
 */
package it.solbevia.common;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import it.solbevia.gemma.R;

/**
 * Label plus one input: a text field for TEXT, TEXTMULTI, NUMBERINT, NUMBERDEC, DATE and TIME
 * (dates and times are picked in a dialog when the field is tapped), a check box for BOOLEAN and a
 * drop-down once spinner items are given. getValue returns Integer for NUMBERINT, DATE (yyyymmdd)
 * and TIME (hhmm), Double for NUMBERDEC, Boolean for BOOLEAN and String for text and drop-down.
 * The value-changed listener fires only on the user's changes, never on setValue.
 */
public class GoControl extends LinearLayout
{
    public enum AlignHorizontalType { LEFT }

    public interface OnValueChangedListener
    {
        /**
         * Both values come in getValue's types. pOldValue is the baseline from the last setValue,
         * applySettings or notification, so the two can be equal, e.g. typing "-" in an empty
         * NUMBERINT field reports 0 after 0.
         */
        void onValueChanged(Object pNewValue,Object pOldValue);
    }

    // Elemento della lista a discesa: valore memorizzato e testo mostrato
    public static class SpinnerItem
    {
        private final String mValue;
        private final String mText;

        public SpinnerItem(String pValue,String pText)
        {
            // Nulls become "", so setValue and getValue never compare or return null;
            // setValue(null) matches an item whose value was null or "".
            mValue=pValue==null ? "" : pValue;
            mText=pText==null ? "" : pText;
        }

        // Testo mostrato dall'ArrayAdapter
        @Override
        public String toString()
        {
            return mText;
        }
    }

    // The text field always exists, whatever the edit type, so callers can watch and focus it
    public EditText cEditText;

    private TextView cLabel;
    private CheckBox cCheckBox;
    private Spinner cSpinner;

    private GoUtils.EditType mEditType=GoUtils.EditType.TEXT;
    /**
     * Used only when setValue formats text, so changing it later does not reformat the text
     * already shown.
     */
    private int mDecimalNumbers=2;
    private int mMaxLength=0;
    private boolean mGroupingNumbers=false;
    private boolean mReadOnly=false;

    /**
     * Null means the control is not a drop-down. Once set, it never goes back to null, because
     * setSpinnerItems turns null into an empty list.
     */
    private ArrayList<SpinnerItem> mSpinnerItems=null;
    // Posizione selezionata nota: le selezioni asincrone della Spinner uguali a questa sono ignorate
    private int mSpinnerPosition=-1;

    // Set while the code (not the user) writes into the inputs, so the listener is not fired
    private boolean mSettingValue=false;
    /**
     * Baseline that fireValueChanged hands over as the old value; setValue, applySettings and
     * fireValueChanged refresh it.
     */
    private Object mLastValue=null;
    /**
     * Only one listener; a later call replaces it and null stops notifications.
     */
    private OnValueChangedListener mListener=null;

    // <editor-fold defaultstate="collapsed" desc="Costruttori">
    public GoControl(Context pContext)
    {
        super(pContext);

        // Runs after super so the LinearLayout exists before children are added to it.
        init(pContext,null);
    }
    public GoControl(Context pContext,AttributeSet pAttrs)
    {
        super(pContext,pAttrs);

        init(pContext,pAttrs);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni pubbliche">
    public void setLabelText(String pText)
    {
        cLabel.setText(pText==null ? "" : pText);
        // GONE rather than INVISIBLE, so an empty label takes no room above the input.
        cLabel.setVisibility(pText==null || pText.isEmpty() ? GONE : VISIBLE);
    }
    public void setEditType(GoUtils.EditType pEditType)
    {
        mEditType=pEditType;

        // Switches the visible input and resets the baseline, so the change of type itself is
        // never reported as a user change.
        applySettings();
    }
    public void setDecimalNumbers(int pDecimalNumbers)
    {
        mDecimalNumbers=pDecimalNumbers;
    }
    // 0: nessun limite. The limit applies to typing only, never to setValue nor to a picked date or time
    public void setMaxLength(int pMaxLength)
    {
        mMaxLength=pMaxLength;

        if(mMaxLength>0)
        {
            cEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength)
            {
                @Override
                public CharSequence filter(CharSequence pSource,int pStart,int pEnd,Spanned pDest,int pDstart,int pDend)
                {
                    // Returning null makes the EditText keep the inserted text as it is, so code
                    // writes and dates or times picked in a dialog are never cut.
                    if(mSettingValue || mEditType==GoUtils.EditType.DATE || mEditType==GoUtils.EditType.TIME)
                        return null;

                    // LengthFilter keeps only what fits, e.g. limit 5 with "1234" already in the
                    // field and "678" pasted keeps "12346".
                    return super.filter(pSource,pStart,pEnd,pDest,pDstart,pDend);
                }
            } });
        }
        else
        {
            // An empty array also removes any limit set by an earlier call.
            cEditText.setFilters(new InputFilter[0]);
        }
    }
    public void setGroupingNumbers(boolean pGroupingNumbers)
    {
        mGroupingNumbers=pGroupingNumbers;
    }
    // Il testo e' sempre allineato a sinistra, l'unico allineamento che il codice chiede
    public void setAlignX(AlignHorizontalType pAlignX)
    {
    }
    public void setReadOnly(boolean pReadOnly)
    {
        mReadOnly=pReadOnly;

        applySettings();
    }
    @Override
    public void setEnabled(boolean pEnabled)
    {
        // Overridden because the children do not follow the container's enabled state;
        // applySettings passes isEnabled() on to each of them.
        super.setEnabled(pEnabled);

        applySettings();
    }

    public void setSpinnerItems(ArrayList<SpinnerItem> pItems)
    {
        // The list is used as given, and the adapter below is built on it.
        mSpinnerItems=pItems==null ? new ArrayList<SpinnerItem>() : pItems;

        // The stock layouts show each item's toString, which is its text.
        ArrayAdapter<SpinnerItem> mAdapter=new ArrayAdapter<>(getContext(),android.R.layout.simple_spinner_item,mSpinnerItems);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The adapter selects its first item; that later callback must not count as a user change
        mSpinnerPosition=mSpinnerItems.isEmpty() ? -1 : 0;
        // The adapter's own first selection arrives later in onItemSelected, where it is dropped
        // because the position already equals mSpinnerPosition.
        cSpinner.setAdapter(mAdapter);

        applySettings();
    }
    public void setSpinnerItemsFromDb(Context pContext,String pSql,String pValueField,String pTextField)
    {
        ArrayList<SpinnerItem> mItems=new ArrayList<>();

        GoSqlDatabase mDb=null;
        GoSqlRecordset mRs=null;

        try
        {
            mDb=new GoSqlDatabase(pContext);
            mRs=new GoSqlRecordset("",mDb);
            // Runs the query; each row becomes one item, read by the given column names.
            mRs.read(pSql);
            while(!mRs.isAfterLast())
            {
                mItems.add(new SpinnerItem(mRs.getString(pValueField),mRs.getString(pTextField)));
                mRs.moveToNext();
            }
        }
        catch(Exception mEx)
        {
            // Rows read before the failure are kept, so the list can be partial.
            GoUtils.writeLog("GoControl:setSpinnerItemsFromDb",mEx.getMessage());
        }
        finally
        {
            try
            {
                // The recordset is closed before the database it reads from.
                if(mRs!=null)
                    mRs.close();
                if(mDb!=null)
                    mDb.close();
            }
            catch(Exception mEx)
            {
                GoUtils.writeLog("GoControl:setSpinnerItemsFromDb",mEx.getMessage());
            }
        }

        // Reached even after a failure, so the control always switches to drop-down mode, possibly
        // with no items.
        setSpinnerItems(mItems);
    }
    // Testo dell'elemento selezionato nella lista a discesa, "" se nessuno
    public String getTextSpinner()
    {
        // Also covers plain-field mode (null list) and an empty drop-down.
        if(mSpinnerItems==null || mSpinnerPosition<0 || mSpinnerPosition>=mSpinnerItems.size())
            return "";

        return mSpinnerItems.get(mSpinnerPosition).mText;
    }

    public void setOnValueChangedListener(OnValueChangedListener pListener)
    {
        mListener=pListener;
    }

    /**
     * Writes the value without firing the value-changed listener. A drop-down selects the item
     * with that value (the first item when none matches); null shows an empty field.
     */
    public void setValue(Object pValue)
    {
        // Checked by the TextWatcher, the check box listener and the length filter. The Spinner
        // reports its selection later, after this flag is lowered, so it is guarded by
        // mSpinnerPosition instead.
        mSettingValue=true;

        try
        {
            if(mSpinnerItems!=null)
            {
                // Items are matched as strings, so setValue(5) selects the item whose value is
                // "5".
                String mValue=pValue==null ? "" : pValue.toString();
                int mPosition=mSpinnerItems.isEmpty() ? -1 : 0;

                for(int n=0;n<mSpinnerItems.size();n++)
                {
                    if(mSpinnerItems.get(n).mValue.equals(mValue))
                    {
                        mPosition=n;
                        break;
                    }
                }

                // Stored before setSelection, so the later onItemSelected finds the same position
                // and does not notify.
                mSpinnerPosition=mPosition;
                if(mPosition>=0)
                    cSpinner.setSelection(mPosition);
            }
            else if(mEditType==GoUtils.EditType.BOOLEAN)
            {
                // Only Boolean.TRUE checks the box; null, false or the string "true" leave it
                // unchecked.
                cCheckBox.setChecked(Boolean.TRUE.equals(pValue));
            }
            else
            {
                cEditText.setText(getTextFromValue(pValue));
            }
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoControl:setValue",mEx.getMessage());
        }
        finally
        {
            // The baseline is what getValue reads back from the inputs, not pValue itself, so it
            // has the getter's type (Long 5 on NUMBERINT is recorded as whatever the text parses
            // to).
            mLastValue=getValue();
            mSettingValue=false;
        }
    }
    public Object getValue()
    {
        // Drop-down mode is checked first, whatever the edit type.
        if(mSpinnerItems!=null)
        {
            if(mSpinnerPosition<0 || mSpinnerPosition>=mSpinnerItems.size())
                return "";

            return mSpinnerItems.get(mSpinnerPosition).mValue;
        }

        if(mEditType==GoUtils.EditType.BOOLEAN)
            return cCheckBox.isChecked();

        String mText=cEditText.getText().toString();

        switch(mEditType)
        {
            case NUMBERDEC:
            {
                // Testo non interpretabile (es. "-" durante la digitazione) vale 0
                Object mValue=GoUtils.getValueFromText(mText,mEditType);

                return mValue instanceof Double ? mValue : Double.valueOf(0.0);
            }
            case NUMBERINT:
            case DATE:
            case TIME:
            {
                Object mValue=GoUtils.getValueFromText(mText,mEditType);

                // An empty DATE or TIME field gives 0, which the dialogs replace with the current
                // date or time.
                return mValue instanceof Integer ? mValue : Integer.valueOf(0);
            }
            default:
            {
                // TEXT, TEXTMULTI and any other type return the raw text.
                return mText;
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni private">
    private void init(Context pContext,AttributeSet pAttrs)
    {
        setOrientation(VERTICAL);

        cLabel=new TextView(pContext);
        cLabel.setVisibility(GONE);
        addView(cLabel,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        // The text field is created whatever the type; applySettings hides the inputs that are not
        // used.
        cEditText=new EditText(pContext);
        addView(cEditText,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        cCheckBox=new CheckBox(pContext);
        addView(cCheckBox,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));

        cSpinner=new Spinner(pContext);
        addView(cSpinner,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        // Attributi del layout
        if(pAttrs!=null)
        {
            TypedArray mArray=pContext.obtainStyledAttributes(pAttrs,R.styleable.GoControl);

            try
            {
                setLabelText(mArray.getString(R.styleable.GoControl_labelText));

                // The attribute is an index into EditType.values() order. An out-of-range index
                // keeps the TEXT default.
                int mEditTypeIndex=mArray.getInt(R.styleable.GoControl_editType,0);
                if(mEditTypeIndex>=0 && mEditTypeIndex<GoUtils.EditType.values().length)
                    mEditType=GoUtils.EditType.values()[mEditTypeIndex];

                mDecimalNumbers=mArray.getInt(R.styleable.GoControl_decimalNumbers,mDecimalNumbers);
                mReadOnly=mArray.getBoolean(R.styleable.GoControl_readOnly,false);
            }
            finally
            {
                // A TypedArray must be recycled after use; the finally clause also recycles it if
                // an attribute read throws.
                mArray.recycle();
            }
        }

        // Ogni modifica del testo fatta dall'utente (anche da date e ore scelte) e' notificata
        cEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence pText,int pStart,int pCount,int pAfter) {}
            @Override
            public void onTextChanged(CharSequence pText,int pStart,int pBefore,int pCount) {}
            @Override
            public void afterTextChanged(Editable pText)
            {
                // In drop-down and check mode the hidden text field does not hold the value, so
                // its changes are ignored.
                if(mSettingValue || mSpinnerItems!=null || mEditType==GoUtils.EditType.BOOLEAN)
                    return;

                fireValueChanged();
            }
        });

        cCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton pButton,boolean pChecked)
            {
                if(mSettingValue)
                    return;

                // In sola lettura il valore non cambia
                if(mReadOnly || !isEnabled())
                {
                    // The flag stops the revert from running this same listener again and from
                    // notifying.
                    mSettingValue=true;
                    cCheckBox.setChecked(!pChecked);
                    mSettingValue=false;

                    return;
                }

                fireValueChanged();
            }
        });

        cSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> pParent,View pView,int pPosition,long pId)
            {
                // Selections made by the code arrive here later, with the position already known
                if(pPosition==mSpinnerPosition)
                    return;

                // Updated before fireValueChanged so that getValue returns the newly picked item.
                mSpinnerPosition=pPosition;

                fireValueChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> pParent) {}
        });

        cEditText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View pView)
            {
                // No dialog opens in read-only, disabled or drop-down mode.
                if(mReadOnly || !isEnabled() || mSpinnerItems!=null)
                    return;

                if(mEditType==GoUtils.EditType.DATE)
                    showDateDialog();
                else if(mEditType==GoUtils.EditType.TIME)
                    showTimeDialog();
            }
        });

        // Needed because init sets mEditType and mReadOnly directly, bypassing the setters. It
        // also records the first baseline value.
        applySettings();
    }

    private void fireValueChanged()
    {
        Object mNewValue=getValue();
        Object mOldValue=mLastValue;
        // Updated even when no listener is set, so a listener added later still gets the right old
        // value.
        mLastValue=mNewValue;

        if(mListener!=null)
            mListener.onValueChanged(mNewValue,mOldValue);
    }

    // Testo mostrato per il valore, con lo zero nascosto
    private String getTextFromValue(Object pValue)
    {
        if(pValue==null)
            return "";

        Object mValue=pValue;

        // I numeri sono portati al tipo che GoUtils si aspetta
        if(pValue instanceof Number)
        {
            if(mEditType==GoUtils.EditType.NUMBERDEC)
                mValue=((Number)pValue).doubleValue();
            else if(mEditType==GoUtils.EditType.NUMBERINT || mEditType==GoUtils.EditType.DATE || mEditType==GoUtils.EditType.TIME)
                mValue=((Number)pValue).intValue();
        }

        return GoUtils.getTextFromValue(mValue,mEditType,mDecimalNumbers,mGroupingNumbers,true);
    }

    // Adatta gli input al tipo, alla sola lettura e all'abilitazione
    private void applySettings()
    {
        // Restores the previous flag instead of clearing it, so a caller that is already guarded
        // keeps its guard.
        boolean mOldSettingValue=mSettingValue;
        mSettingValue=true;

        try
        {
            boolean mSpinner=mSpinnerItems!=null;
            // The drop-down wins over BOOLEAN, and the three visibility lines below show exactly
            // one input.
            boolean mCheck=!mSpinner && mEditType==GoUtils.EditType.BOOLEAN;
            boolean mPicked=mEditType==GoUtils.EditType.DATE || mEditType==GoUtils.EditType.TIME;
            boolean mMulti=mEditType==GoUtils.EditType.TEXTMULTI;

            cEditText.setVisibility(!mSpinner && !mCheck ? VISIBLE : GONE);
            cCheckBox.setVisibility(mCheck ? VISIBLE : GONE);
            cSpinner.setVisibility(mSpinner ? VISIBLE : GONE);

            int mInputType;
            switch(mEditType)
            {
                case TEXTMULTI:
                    mInputType=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    break;
                case NUMBERINT:
                    mInputType=InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED;
                    break;
                case NUMBERDEC:
                    mInputType=InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    break;
                case DATE:
                    mInputType=InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE;
                    break;
                case TIME:
                    mInputType=InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME;
                    break;
                default:
                    mInputType=InputType.TYPE_CLASS_TEXT;
                    break;
            }
            // setInputType also installs a matching key listener. That is why the else branch
            // below needs no setKeyListener, and why the null key listener must be set after this
            // line.
            cEditText.setInputType(mInputType);
            cEditText.setMinLines(mMulti ? 3 : 1);

            cEditText.setGravity(Gravity.START|(mMulti ? Gravity.TOP : Gravity.CENTER_VERTICAL));

            // Date e ore non si digitano: si scelgono nel dialog al tocco del campo
            if(mReadOnly || mPicked)
            {
                // Removes typing; the field stays clickable only for DATE and TIME, so a tap still
                // reaches the dialog.
                cEditText.setKeyListener(null);
                cEditText.setFocusable(false);
                cEditText.setCursorVisible(false);
                cEditText.setClickable(mPicked);
            }
            else
            {
                // Also makes the field focusable again, which undoes the setFocusable(false) from
                // an earlier read-only or date/time setting.
                cEditText.setFocusableInTouchMode(true);
                cEditText.setCursorVisible(true);
            }

            cLabel.setEnabled(isEnabled());
            cEditText.setEnabled(isEnabled());
            // The check box and the drop-down cannot drop their key listener, so read-only
            // disables them. The text field stays enabled so its text stays readable.
            cCheckBox.setEnabled(isEnabled() && !mReadOnly);
            cSpinner.setEnabled(isEnabled() && !mReadOnly);
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoControl:applySettings",mEx.getMessage());
        }
        finally
        {
            mSettingValue=mOldSettingValue;
            // Runs after the flag is restored so the baseline matches what the inputs now hold.
            mLastValue=getValue();
        }
    }

    private void showDateDialog()
    {
        // The cast holds because onClick only calls this in DATE mode with no drop-down, where
        // getValue returns Integer.
        int mDate=(Integer)getValue();
        if(mDate==0)
            mDate=GoUtils.getGoDateNow();

        new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener()
        {
            // pMonth is 0-based as DatePicker gives it, hence the +1 before building the date
            // value; March arrives as 2. The text then passes the length filter untouched because
            // the type is DATE.
            @Override
            public void onDateSet(DatePicker pView,int pYear,int pMonth,int pDay)
            {
                // Scrive il testo come l'utente: il TextWatcher notifica il cambio
                cEditText.setText(GoUtils.getTextFromValue(GoUtils.getGoDateFromDMY(pDay,pMonth+1,pYear),GoUtils.EditType.DATE,0,false,true));
            }
        },GoUtils.getYearFromGoDate(mDate),GoUtils.getMonthFromGoDate(mDate,true),GoUtils.getDayFromGoDate(mDate)).show();
    }
    private void showTimeDialog()
    {
        int mTime=(Integer)getValue();
        // An empty field (0) opens on the current time.
        if(mTime==0)
            mTime=GoUtils.getGoTimeNow();

        new GoTimeSpinnerDialog(getContext(),new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker pView,int pHour,int pMinute)
            {
                // Written like user input, so the TextWatcher reports the new Integer time to the
                // listener.
                cEditText.setText(GoUtils.getTextFromValue(GoUtils.getGoTimeFromHM(pHour,pMinute),GoUtils.EditType.TIME,0,false,true));
            }
        },GoUtils.getHourFromGoTime(mTime),GoUtils.getMinuteFromGoTime(mTime),true).show();
    }
    // </editor-fold>
}
