/*
 * Builds the share action from string resources: a plain-text send intent holding the share text,
 * wrapped in a system chooser titled with the menu label.
 */
package com.alnedor.femionewimboutawezana;

import android.content.Context;
import android.content.Intent;

final class ShareHelper
{
    private ShareHelper() {}

    /**
     * A chooser for sending the app's share text as plain text.
     */
    static Intent createShareIntent(Context context)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
