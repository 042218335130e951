package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.widget.Toast;

public class Market207337 {
    public void runIntent(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        final String sublink = applicationContext.getResources().getString(R.string.Market207337_sublink);
        if(StoreUtils.isAmazonStore()) {
            final String packageName = StoreUtils.getAmazonAsin(sublink);
            if (packageName.length() > 0)
                StoreUtils.openMarketLink(context, "amzn://apps/" + packageName,
                        "http://www.amazon.com/gp/mas/dl/" + packageName);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if(StoreUtils.isAlternateStore()){
            String alternateStoreLink = StoreUtils.getAlternateStoreLink(context, sublink);
            // A null or empty alternate link opens nothing and shows no message.
            if(alternateStoreLink != null && !alternateStoreLink.equals(""))
                StoreUtils.openMarketLink(context, alternateStoreLink, alternateStoreLink);
        } else {
            final boolean isDetails = sublink.startsWith("details?"), isDevPage = sublink.startsWith("developer?");
            StoreUtils.openMarketLink(context, "market://" + sublink,
                    isDetails || isDevPage ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ?
                            "https://play.google.com/store/apps/" + sublink :
                            "http://play.google.com/store/" + sublink);
        }
    }
}
