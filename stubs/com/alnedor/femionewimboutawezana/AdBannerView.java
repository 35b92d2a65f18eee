package com.alnedor.femionewimboutawezana;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for an ad network's banner, which is not rebuilt here: a plain placeholder that
 * says it is an ad.
 */
public class AdBannerView
extends TextView
{
    public AdBannerView(Context context)
    {
        super(context);
        setText(R.string.ad_placeholder);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setBackgroundResource(R.color.ad_background);
    }
}
