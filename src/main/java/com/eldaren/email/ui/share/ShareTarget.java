/*
 * Lists the actions ShareDialog2 offers, each with an icon and a label resource; the ordinals
 * double as the dialog's action ids.
 */
package com.eldaren.email.ui.share;

import cn.eldaren.himail.R;

enum ShareTarget {
    EVERNOTE(R.drawable.share_evernote, R.string.share_to_evernote),
    OTHER(R.drawable.share_other, R.string.share_by_other_app);

    final int iconRes;
    final int labelRes;

    ShareTarget(int iconRes, int labelRes) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }
}
