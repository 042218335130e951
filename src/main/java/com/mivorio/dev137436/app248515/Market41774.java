package com.mivorio.dev137436.app248515;

import android.content.Context;
import android.widget.Toast;

public class Market41774 {
	public void runIntent(Context context) {
	    String sublink = context.getApplicationContext().getResources().getString(R.string.Market41774_sublink);

	    if(StoreUtils.isAmazonStore()) {
	    	String asin = StoreUtils.getAmazonAsin(sublink);
	    	// An empty ASIN means none could be taken from the sublink, so a short toast is shown
	    	// and nothing is opened.
	    	if(asin.length() > 0)
	    	{
	    		StoreUtils.openMarketLink(
	    			context,
	    			"amzn://apps/" + asin,
	    			"http://www.amazon.com/gp/mas/dl/" + asin);
	    	}
	    	else
	    	{
		    	Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	    	}
	    } else if (StoreUtils.isAlternateStore()) {
	    	String alternateStoreLink = StoreUtils.getAlternateStoreLink(context, sublink);
	    	// A null or empty link opens nothing and shows no message.
	    	if(alternateStoreLink != null && !alternateStoreLink.equals(""))
	    	{
	    		StoreUtils.openMarketLink(
		    		context,
		    		alternateStoreLink,
		    		alternateStoreLink);
	    	}
	    } else {
		    String webSub;
		    if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
		    	webSub  = "http://play.google.com/store/apps/" + sublink;
		    } else if (sublink.startsWith("dev?")) {
		    	webSub = "https://play.google.com/store/apps/" + sublink;
		    } else {
		    	webSub = "http://play.google.com/store/" + sublink;
			}
				  
		    StoreUtils.openMarketLink(
	    		context, 
	    		"market://" + sublink, 
	    		webSub);  
	    }	  
	}
}
