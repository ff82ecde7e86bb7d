/*
 * Opens this app's store listing from a path kept in a string resource, checking the stores in
 * this order: Amazon, a custom store, then Google Play. Amazon and Play each get an app URI with a
 * web URL as fallback; an ID that cannot be converted for Amazon shows a toast, and an empty
 * custom link does nothing.
 */
package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.widget.Toast;

public class Market111031 {
    public void runIntent(Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Market111031_sublink);
        if (MarketHelper.isAmazonStore()) {
            String asin = MarketHelper.toAmazonId(url);
            if (asin.length() > 0) {
                MarketHelper.openUrl(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isCustomStore()) {
            String storeLink = MarketHelper.getCustomStoreLink(context, url);
            if (storeLink != null && !storeLink.equals("")) {
                MarketHelper.openUrl(context, storeLink, storeLink);
            }
        } else {
            url = "market://" + url;
            // Fall back to the web store when the market app cannot handle the link
            MarketHelper.openUrl(context, url,
                    !url.startsWith("market://details?") && !url.startsWith("market://developer?") ?
                            "http://play.google.com/store/" + url.substring("market://".length())
                            : "http://play.google.com/store/apps/" + url.substring("market://".length()));
        }
    }
}
