/*
 * Shows a four-line card with a drawable background in the primary layout of a reduced list item,
 * and puts the email snippet in the subject line. bind copies the four lines from
 * FourLineInformation and hides the card when no background is given.
 */
package com.eldaren.email.ui.list.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldaren.email.R;
import com.eldaren.email.filter.information.EmailInformation;
import com.eldaren.email.filter.information.FourLineInformation;
import com.eldaren.email.utils.email.UiUtilities;

class EmailFourLineItemView extends ReducibleEmailItemView  {
    private TextView firstLineView;
    private TextView secondLineView;
    private TextView thirdLineView;
    private TextView forthLineView;
    private View backgroundView;

    EmailFourLineItemView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.reduced_list_item_four_line_fragment, primaryLayout, true);
        backgroundView = UiUtilities.getView(this, R.id.message_list_item_background);
        firstLineView = UiUtilities.getView(this, R.id.message_item_four_first_line);
        secondLineView = UiUtilities.getView(this, R.id.message_item_four_second_line);
        thirdLineView = UiUtilities.getView(this, R.id.message_item_four_third_line);
        forthLineView = UiUtilities.getView(this, R.id.message_item_four_forth_line);
    }

    @Override protected void updateSubjectLines(){
        subjectText.setText(emailItem.getSnippet());
    }

    @Override
    protected View getContainerView() {
        return primaryLayout;
    }

    @Override protected void bind(EmailItem item) {
        EmailInformation emailInformation = item.getInformation();
        // An item without FourLineInformation leaves the card's visibility as it was.
        if (emailInformation instanceof FourLineInformation) {
            FourLineInformation information = (FourLineInformation) emailInformation;

            // A background of -1 means no drawable resource. The card is then hidden, and its
            // lines keep their earlier text.
            if (information.getBackground() == -1) {
                primaryLayout.setVisibility(GONE);
            } else {
                // Any other value is used as a drawable resource id and loaded through the
                // context's resources.
                backgroundView.setBackground(
                        context.getResources().getDrawable(information.getBackground()));
                firstLineView.setText(information.getFirstLine());
                secondLineView.setText(information.getSecondLine());
                thirdLineView.setText(information.getThirdLine());
                forthLineView.setText(information.getForthLine());
                primaryLayout.setVisibility(VISIBLE);
            }
        }
    }
}
