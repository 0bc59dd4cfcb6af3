/*
 * Holds the balance, minimum payment and due date read from a credit card email, tagged
 * CREDIT_CARD through the parent constructor. Values are filled either all at once through the
 * three-argument constructor or one by one through the setters, which parse text and shift the
 * month. The @SerializedName keys fix the JSON field names.
 */
package com.eldaren.email.filter.information;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

import java.util.GregorianCalendar;

import static java.lang.Double.parseDouble;

public class CreditCardInformation extends EmailInformation {

    @Expose
    @SerializedName("BALANCE")
    private double mBalance;

    @Expose
    @SerializedName("MINI_PAYMENT")
    private double mMiniPayment;

    @Expose
    @SerializedName("DUE_DATE")
    private GregorianCalendar mDueDate;

    public CreditCardInformation(){
        super(FilterTag.CREDIT_CARD);
    }

    public CreditCardInformation(double balance, double minPayment, GregorianCalendar dueDate){
        super(FilterTag.CREDIT_CARD);
        mBalance = balance;
        mMiniPayment = minPayment;
        mDueDate = dueDate;
    }

    public double getBalance(){
        return mBalance;
    }

    public double getMiniPayment(){
        return mMiniPayment;
    }

    public GregorianCalendar getDueDate(){
        return mDueDate;
    }

    @LuaUsedMethod
    public void setBalance(String balanceString){
        // parseDouble throws NumberFormatException on text it cannot read, such as "12,345.60",
        // and mBalance then keeps its previous value.
        mBalance = parseDouble(balanceString);
    }

    @LuaUsedMethod
    public void setMiniPayment(String miniPaymentString){
        mMiniPayment = parseDouble(miniPaymentString);
    }

    // Lua passes a 1-based month; GregorianCalendar expects a 0-based one.
    @LuaUsedMethod
    public void setDueDate(int year, int monthOfYear, int dayOfMonth){
        // The calendar is lenient by default, so month 13 becomes index 12 and rolls into January
        // of the next year.
        mDueDate = new GregorianCalendar(year, monthOfYear - 1, dayOfMonth);
    }

    @Override
    public String toString() {
        // The month is printed as the 0-based calendar field, so a due date set with month 3
        // prints 2.
        return super.toString() + " " + mBalance + " " + mMiniPayment + " " + mDueDate.get(GregorianCalendar.YEAR) + " " +
                                    mDueDate.get(GregorianCalendar.MONTH) + " " + mDueDate.get(GregorianCalendar.DAY_OF_MONTH);
    }
}
