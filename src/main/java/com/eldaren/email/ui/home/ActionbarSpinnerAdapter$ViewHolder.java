package com.eldaren.email.ui.home;

import android.widget.ImageView;
import android.widget.TextView;

class ActionbarSpinnerAdapter$ViewHolder {
  TextView countView;
  ImageView iconView;
  /**
   * Width cap for title plus count, fixed when the row is inflated.
   */
  float maxWidth;
  TextView subtitleView;
  TextView titleView;
}
