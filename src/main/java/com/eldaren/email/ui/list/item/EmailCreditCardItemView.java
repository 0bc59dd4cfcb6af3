/*
 * Shows a credit-card bill summary, the due date and the balance, in the primary layout of a
 * reduced list item, and puts the email snippet in the subject line.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.filter.information.CreditCardInformation;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class EmailCreditCardItemView extends ReducibleEmailItemView{
    private final TextView dueDateView;
    private final TextView balanceView;

    EmailCreditCardItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.reduced_list_item_credit_card_key_fragment, primaryLayout, true);
        dueDateView = UiUtilities.getView(this, R.id.credit_card_due_date);
        balanceView = UiUtilities.getView(this, R.id.credit_card_balance);
    }

    @Override public void bind(EmailItem item) {
        EmailInformation emailInformation = item.getInformation();
        // Any other information type leaves the primary layout's visibility and texts as the
        // previous bind left them.
        if (emailInformation instanceof CreditCardInformation) {
            primaryLayout.setVisibility(VISIBLE);
            CreditCardInformation information = (CreditCardInformation) emailInformation;
            // getDueDate must return a non-null Calendar, because it is used without a check.
            Calendar calendar = information.getDueDate();
            Date esDate = calendar.getTime();
            // The leading space in the pattern appears in the displayed text, like the space
            // before the currency sign below.
            SimpleDateFormat format = new SimpleDateFormat(" yyyy/MM/dd", EnvironmentUtils.getLocale());
            String dueDate = format.format(esDate);
            dueDateView.setText(dueDate);
            // The balance follows a space and a currency sign, joined exactly as getBalance
            // returns it.
            balanceView.setText(" \u00A5" + information.getBalance());
        }
    }

    @Override
    protected View getContainerView() {
        return primaryLayout;
    }

    @Override protected void updateSubjectLines(){
        subjectText.setText(emailItem.getSnippet());
    }
}
