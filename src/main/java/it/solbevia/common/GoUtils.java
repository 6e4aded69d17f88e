/*
 * Converts between the program's integer date and time encodings, display text and typed values.
 * It also offers small helpers for LIKE queries, network state, Base64 images and leaving the app.
 * Dates are held as year*10000+month*100+day and times as hour*100+minute. getTextFromValue and
 * getValueFromText each read the text format the other writes, using '/' and ':' as separators,
 * '.' as decimal point and ',' for grouping. Both catch their own errors and hand back a fallback
 * value instead of throwing.
 */
package it.solbevia.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GoUtils
{
    /**
     * Selects the branch in getTextFromValue and getValueFromText. TEXT, TEXTMULTI and BOOLEAN
     * have no branch of their own, so values go through toString and text comes back unchanged.
     */
    public enum EditType { TEXT,TEXTMULTI,NUMBERDEC,NUMBERINT,BOOLEAN,DATE,TIME }
    public static final int DIALOG_INSERT=1;
    public static final int DIALOG_UPDATE=2;
    public static final int DIALOG_DELETE=3;

    /**
     * Shared by formatting and parsing, so changing one keeps both directions consistent.
     */
    private static final char mDateSeparator='/';
    private static final char mTimeSeparator=':';
    private static final char mGroupingSeparator=',';

    //---- Metodi pubblici ----//


    public static int getGoDateNow()
    {
        GregorianCalendar mCalendar=new GregorianCalendar();

        // Calendar.MONTH counts from 0, hence the +1 so months are stored as 1 to 12.
        return getGoDateFromDMY(mCalendar.get(Calendar.DAY_OF_MONTH),mCalendar.get(Calendar.MONTH)+1,mCalendar.get(Calendar.YEAR));
    }
    /**
     * Subtracts the year and month parts: for 120305, 120305-120000-300 gives day 5. Math.ceil
     * gets an int already, so this is plain integer arithmetic.
     */
    public static int getDayFromGoDate(int pGoDate)
    {
        return (int)Math.ceil(pGoDate-getYearFromGoDate(pGoDate)*10000-getMonthFromGoDate(pGoDate,false)*100);
    }
    /**
     * Integer division drops the day: (120305-120000)/100 gives 3. With ZeroBased, a month of 0,
     * as in a zero date, stays 0 instead of becoming -1.
     */
    public static int getMonthFromGoDate(int pGoDate,boolean ZeroBased)
    {
        int mReturn=(int)Math.ceil((pGoDate-getYearFromGoDate(pGoDate)*10000)/100);

        // Caso particolare, per evitare eituazioni non coerenti negli indici del mese
        if(ZeroBased && mReturn>0)
            mReturn--;

        return mReturn;
    }
    public static int getYearFromGoDate(int pGoDate)
    {
        // Integer division truncates, so 120305/10000 gives 12 and Math.ceil changes nothing.
        return (int)Math.ceil(pGoDate/10000);
    }
    public static int getGoDateFromDMY(int pDay,int pMonth,int pYear)
    {
        return pYear*10000+pMonth*100+pDay;
    }

    public static int getGoTimeNow()
    {
        GregorianCalendar mCalendar=new GregorianCalendar();

        return getGoTimeFromHM(mCalendar.get(Calendar.HOUR_OF_DAY),mCalendar.get(Calendar.MINUTE));
    }
    /**
     * For time 930, 930/100 gives hour 9; getMinuteFromGoTime then takes 930-900 to get minute 30.
     */
    public static int getHourFromGoTime(int pGoTime)
    {
        return (int)Math.ceil(pGoTime/100);
    }
    public static int getMinuteFromGoTime(int pGoTime)
    {
        return (int)Math.ceil(pGoTime-getHourFromGoTime(pGoTime)*100);
    }
    public static int getGoTimeFromHM(int pHour,int pMinute)
    {
        return pHour*100+pMinute;
    }

    /**
     * Casts pValue by flag to Double or Integer, so a value of another type, or null, throws and
     * the catch returns an empty string. pHideZero turns a zero into empty text instead of "0",
     * "0.00" or a zeroed date.
     */
    public static String getTextFromValue(Object pValue,EditType pFlag,int pDecimals,boolean pGroupingUsed,boolean pHideZero)
    {
        String mReturn="";

        try
        {
            switch(pFlag)
            {
                case NUMBERDEC:
                {
                    double mValue=(Double)pValue;

                    if(!pHideZero || mValue!=0.0)
                    {
                        // Decimal point and grouping are fixed to '.' and ',' whatever the locale.
                        // With 2 decimals and grouping on, 1234.5 prints as "1,234.50".
                        DecimalFormatSymbols mSymbols=new DecimalFormatSymbols(Locale.getDefault());
                        mSymbols.setDecimalSeparator('.');
                        mSymbols.setGroupingSeparator(mGroupingSeparator);

                        DecimalFormat mFormat=new DecimalFormat();
                        mFormat.setDecimalFormatSymbols(mSymbols);
                        mFormat.setMinimumFractionDigits(pDecimals);
                        mFormat.setMaximumFractionDigits(pDecimals);
                        mFormat.setGroupingUsed(pGroupingUsed);

                        mReturn=mFormat.format(mValue);
                    }

                    break;
                }
                case NUMBERINT:
                {
                    int mValue=(Integer)pValue;

                    if(!pHideZero || mValue!=0)
                        mReturn=Integer.toString(mValue);

                    break;
                }
                case DATE:
                {
                    int mValue=(Integer)pValue;

                    if(!pHideZero || mValue!=0)
                    {
                        // Padding to eight digits lets fixed slices pick the year, month and day:
                        // 120305 becomes "00120305" and then "05/03/0012".
                        mReturn=String.format("%08d",mValue);
                        mReturn=mReturn.substring(6,8)+mDateSeparator+mReturn.substring(4,6)+mDateSeparator+mReturn.substring(0,4);
                    }

                    break;
                }
                case TIME:
                {
                    int mValue=(Integer)pValue;

                    if(!pHideZero || mValue!=0)
                    {
                        // 930 becomes "0930" and then "09:30".
                        mReturn=String.format("%04d",mValue);
                        mReturn=mReturn.substring(0,2)+mTimeSeparator+mReturn.substring(2,4);
                    }

                    break;
                }
                default: {
                    // Any object
                    mReturn=pValue.toString();

                    break;
                }
            }

        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoUtils:getTextFromValue",mEx.getMessage());
        }

        return mReturn;
    }
    public static String getTextFromValue(Object pValue,EditType pFlag,int pDecimals)
    {
        return getTextFromValue(pValue,pFlag,pDecimals,false,false);
    }
    public static String getTextFromValue(Object pValue,EditType pFlag)
    {
        return getTextFromValue(pValue,pFlag,0,false,false);
    }

    /**
     * mReturn starts as the input text, so a flag with no branch, or a parse that throws, returns
     * the original String rather than a number. Callers get an Object whose type depends on that
     * outcome.
     */
    public static Object getValueFromText(String Text,EditType pFlag)
    {
        Object mReturn=Text;

        try
        {
            switch(pFlag)
            {
                case NUMBERDEC:
                {
                    double mValue=0.0;

                    if(!Text.contentEquals(""))
                    {
                        // Grouping commas are removed first, so "1,234" becomes "1234", then
                        // "1234.0", and parses to 1234.0.
                        Text=Text.replace(Character.toString(mGroupingSeparator),"");
                        if(!Text.contains("."))
                        {
                            Text+=".0";
                        }

                        mValue=Double.parseDouble(Text);
                    }

                    // noinspection UnnecessaryBoxing
                    mReturn=mValue;

                    break;
                }
                case NUMBERINT:
                {
                    int mValue=0;

                    if(!Text.isEmpty())
                    {
                        Text=Text.replace(Character.toString(mGroupingSeparator),"");
                        // "1,234.9" becomes "1234" and parses to 1234; the fraction is cut off,
                        // not rounded.
                        if(Text.contains("."))
                        {
                            // Si tiene solo la parte intera
                            Text=Text.substring(0,Text.indexOf("."));
                        }

                        mValue=Integer.parseInt(Text);
                    }

                    mReturn=mValue;

                    break;
                }
                case DATE:
                {
                    // Only exactly ten characters are parsed, as dd/mm/yyyy: "05/03/0012" gives
                    // 120305. The separator positions are not checked, only the three digit
                    // slices. Any other length, empty text included, gives 0, and a non-digit
                    // slice returns the text unchanged.
                    if(Text.length()==10)
                    {
                        if(!TextUtils.isDigitsOnly(Text.substring(6,10)) || !TextUtils.isDigitsOnly(Text.substring(3,5)) ||
                                !TextUtils.isDigitsOnly(Text.substring(0,2)))
                            return Text;

                        mReturn=Integer.parseInt(Text.substring(6,10)+Text.substring(3,5)+Text.substring(0,2));
                    }
                    else
                    {
                        mReturn=0;
                    }

                    break;
                }
                case TIME:
                {
                    // Exactly five characters as hh:mm: "09:30" joins to "0930" and gives 930;
                    // other lengths give 0.
                    if(Text.length()==5)
                    {
                        if(!TextUtils.isDigitsOnly(Text.substring(0,2)) || !TextUtils.isDigitsOnly(Text.substring(3,5)))
                            return Text;

                        mReturn=Integer.parseInt(Text.substring(0,2)+Text.substring(3,5));
                    }
                    else
                    {
                        mReturn=0;
                    }

                    break;
                }
            }
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoUtils:getValueFromText",mEx.getMessage());
        }

        return mReturn;
    }

    /**
     * Every space-separated word must appear somewhere in the field. For example, "ro bi" on NAME
     * with an empty pQueryWhere gives "WHERE (NAME LIKE '%ro%' AND NAME LIKE '%bi%')". Single
     * quotes in the words are doubled; the field name is pasted as given.
     */
    public static String getQueryWhereLike(String pQueryWhere,String pFieldName,String pText)
    {
        // Blank text returns pQueryWhere itself, while non-blank text returns only the new
        // condition, which the caller appends.
        if(pText.trim().isEmpty())
            return pQueryWhere;

        String mReturn=pQueryWhere;

        try
        {
            StringBuilder mQueryWhereLike=new StringBuilder();

            for(String mLikeWord : pText.trim().split(" "))
            {
                if(!mLikeWord.trim().isEmpty())
                {
                    mQueryWhereLike.append(mQueryWhereLike.length()==0 ? "" : " AND ");
                    mQueryWhereLike.append(pFieldName);
                    mQueryWhereLike.append(" LIKE '%");
                    mQueryWhereLike.append(mLikeWord.replace("'","''"));
                    mQueryWhereLike.append("%'");
                }
            }

            // Restituisce solo la condizione da accodare alla where esistente
            mReturn=(pQueryWhere.isEmpty() ? "WHERE (" : " AND (")+mQueryWhereLike+")";
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoUtils:getTextFromValue",mEx.getMessage());
        }

        return mReturn;
    }

    /**
     * True only when an active network exists and reports connected or connecting; if the lookup
     * throws, the result is false.
     */
    public static boolean getConnectionActive(Context pContext)
    {
        boolean mReturn=false;

        try
        {
            ConnectivityManager mConnectivity=(ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mNetworkInfo=mConnectivity.getActiveNetworkInfo();
            mReturn=mNetworkInfo!=null && mNetworkInfo.isConnectedOrConnecting();
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoUtils:getTextFromValue",mEx.getMessage());
        }

        return mReturn;
    }

    public static void writeLog(String pTag,String pLine)
    {
    }

    /**
     * Everything up to and including the first comma is dropped, which skips a
     * "data:image/...;base64," header. With no comma, indexOf gives -1 and the whole string is
     * decoded. Invalid Base64 throws IllegalArgumentException to the caller, and BitmapFactory
     * returns null for bytes it cannot decode.
     */
    public static Bitmap convertStringToBitmap(String pString) throws IllegalArgumentException
    {
        Bitmap mReturn=null;

        byte[] mImageAsBytes=Base64.decode(pString.substring(pString.indexOf(",")+1),Base64.DEFAULT);

        mReturn=BitmapFactory.decodeByteArray(mImageAsBytes,0,mImageAsBytes.length);

        return mReturn;
    }
    /**
     * PNG is lossless, so the quality argument of 100 is ignored. The result carries the data URI
     * header that convertStringToBitmap strips.
     */
    public static String convertBitmapToString(Bitmap pBitmap)
    {
        String mReturn="";

        ByteArrayOutputStream mStream=new ByteArrayOutputStream();
        pBitmap.compress(Bitmap.CompressFormat.PNG,100,mStream);

        mReturn="data:image/png;base64,"+Base64.encodeToString(mStream.toByteArray(),Base64.DEFAULT);

        return mReturn;
    }

    /**
     * Only a Yes answer calls finishAffinity, which finishes this activity and those below it in
     * its task with the same affinity; any other answer leaves the app running.
     */
    public static void exitFromApp(final Activity pActivity)
    {
        new GoMsgBox(pActivity,"VUOI USCIRE DAL PROGRAMMA ?",GoMsgBox.MsgBoxStyle.YesNo,new GoMsgBox.OnMsgBoxResultListener() {
            @Override
            public void onMsgBoxResult(GoMsgBox.MsgBoxResult pResult) {
                if (pResult == GoMsgBox.MsgBoxResult.Yes) {
                    pActivity.finishAffinity();
                }
            }});
    }
}
