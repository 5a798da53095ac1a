// Stand-in per AdView di Google Play services (Google Mobile Ads), che nessun registry serve:
// una View vuota che ricorda l'ultima richiesta di banner, senza rete e senza annunci.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdRequest richiesta;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        richiesta = adRequest;
    }
}
