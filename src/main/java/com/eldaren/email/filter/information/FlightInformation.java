/*
 * Carries one flight's departure and arrival times, the two airports and the airline, tagged
 * FLIGHT. The setters build each time from separate numeric parts and pass each text value through
 * Html.fromHtml. The five-argument constructor stores its arguments unchanged, so only setter
 * input has tags stripped and entities decoded. The getters return the stored objects themselves,
 * so a caller that changes a returned calendar changes this record.
 */
package com.eldaren.email.filter.information;

import android.text.Html;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.eldaren.email.filter.FilterTag;
import com.eldaren.email.filter.lua.LuaUsedMethod;

import java.util.GregorianCalendar;

public class FlightInformation extends EmailInformation {

    @Expose
    @SerializedName("DEPARTURE_TIME")
    GregorianCalendar mDepartureTime;

    @Expose
    @SerializedName("DEPARTURE_AIRPORT")
    String mDepartureAirport;

    @Expose
    @SerializedName("ARRIVAL_TIME")
    GregorianCalendar mArrivalTime;

    @Expose
    @SerializedName("ARRIVAL_AIRPORT")
    String mArrivalAirport;

    @Expose
    @SerializedName("AIRLINE")
    String mAirline;

    public FlightInformation(){
        super(FilterTag.FLIGHT);
    }

    public FlightInformation(GregorianCalendar departureTime, String departureAirport,
                             GregorianCalendar arrivalTime, String arrivalAirport, String airline){
        super(FilterTag.FLIGHT);
        mDepartureTime = departureTime;
        mDepartureAirport = departureAirport;
        mArrivalTime = arrivalTime;
        mArrivalAirport = arrivalAirport;
        mAirline = airline;
    }

    public GregorianCalendar getDepartureTime(){
        return mDepartureTime;
    }

    public GregorianCalendar getArrivalTime(){
        return mArrivalTime;
    }

    public String getArrivalAirport(){
        return mArrivalAirport;
    }

    public String getDepartureAirport(){
        return mDepartureAirport;
    }

    public String getAirline(){
        return mAirline;
    }

    @LuaUsedMethod
    public void setArrivalTime(int year, int month, int dayOfMonth, int hourOfDay, int minute){
        // The caller's month is 1-based and is shifted to the calendar's 0-based index. Seconds
        // and milliseconds are zero and the default time zone applies, so month 12 at hour 23
        // becomes December at 23:00:00 local time.
        mArrivalTime = new GregorianCalendar(year, month-1, dayOfMonth, hourOfDay, minute);
    }

    @LuaUsedMethod
    public void setDepartureTime(int year, int month, int dayOfMonth, int hourOfDay, int minute){
        // This uses the same month shift as the arrival time, so both times follow one convention.
        mDepartureTime =  new GregorianCalendar(year, month-1, dayOfMonth, hourOfDay, minute);
    }

    @LuaUsedMethod
    public void setAirline(String airline){
        // Html.fromHtml drops tags and decodes entities, so "A&amp;B" is stored as "A&B".
        mAirline = Html.fromHtml(airline).toString();
    }

    @LuaUsedMethod
    public void setArrivalAirport(String airport){
        mArrivalAirport = Html.fromHtml(airport).toString();
    }

    @LuaUsedMethod
    public void setDepartureAirport(String airport){
        mDepartureAirport = Html.fromHtml(airport).toString();
    }

    @Override
    public String toString() {
        // The departure and arrival times are not included in this text.
        return super.toString() + " " + mAirline + " " + mDepartureAirport + " " + mArrivalAirport;
    }
}
