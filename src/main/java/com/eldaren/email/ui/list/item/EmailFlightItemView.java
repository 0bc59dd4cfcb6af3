/*
 * Shows flight details (departure and arrival airports, airline, date and times) in the primary
 * layout of a reduced list item, and puts the email snippet in the subject line. bind fills the
 * texts only when the item carries FlightInformation, then makes the layout visible.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.FlightInformation;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class EmailFlightItemView extends ReducibleEmailItemView {

    private final TextView departureAirportView;
    private final TextView arrivalAirportView;
    private final TextView departureTimeView;
    private final TextView arrivalTimeView;
    private final TextView dateView;
    private final TextView airlineView;

    private final String tag = "EmailOrderItemView";

    EmailFlightItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.reduced_list_item_flight_key_fragment, primaryLayout, true);
        departureAirportView = UiUtilities.getView(this, R.id.message_list_item_departure_airport);
        arrivalAirportView = UiUtilities.getView(this, R.id.message_list_item_arrival_airport);
        departureTimeView = UiUtilities.getView(this, R.id.message_list_item_departure_time);
        arrivalTimeView = UiUtilities.getView(this, R.id.message_list_item_arrival_time);
        dateView = UiUtilities.getView(this, R.id.message_list_item_date);
        airlineView = UiUtilities.getView(this, R.id.message_list_item_airline);
    }

    @Override
    public void bind(EmailItem item){
        EmailInformation emailInformation = item.getInformation();
        if (emailInformation instanceof FlightInformation) {
            FlightInformation information = (FlightInformation) emailInformation;
            departureAirportView.setText(information.getDepartureAirport());
            arrivalAirportView.setText(information.getArrivalAirport());
            airlineView.setText(information.getAirline());

            // Both formatters are built on each bind in the environment's locale. SimpleDateFormat
            // is not thread-safe, and these per-call instances are never shared.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", EnvironmentUtils.getLocale());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", EnvironmentUtils.getLocale());

            // Both calendars are used without a null check, so the information must supply them.
            Calendar depCalendar = information.getDepartureTime();
            Calendar arrCalendar = information.getArrivalTime();
            Date depDate = depCalendar.getTime();
            Date arrDate = arrCalendar.getTime();
            // The date comes only from the departure time, so an arrival on a later day still
            // shows under the departure date.
            String date = dateFormat.format(depDate);
            String depTime = timeFormat.format(depDate);
            String arrTime = timeFormat.format(arrDate);
            dateView.setText(date);
            departureTimeView.setText(depTime);
            arrivalTimeView.setText(arrTime);
            // Visibility is set last, so a layout hidden by an earlier bind appears only once all
            // fields are filled.
            primaryLayout.setVisibility(VISIBLE);
        }
    }


    @Override protected View getContainerView() {
        return primaryLayout;
    }

    /**
     * The subject line shows the snippet instead of the subject.
     */
    @Override protected void updateSubjectLines(){
        subjectText.setText(emailItem.getSnippet());
    }
}
