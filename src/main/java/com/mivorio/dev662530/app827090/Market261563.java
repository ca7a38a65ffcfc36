package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market261563 {
	// Opens the configured store link in the matching market app, falling back to the web link
	public void runIntent( Context applicationContext ) {
		Resources r = applicationContext.getApplicationContext().getResources();
		String	query	=	r.getString( R.string.Market261563_sublink );
		if ( IntentHelper.isAmazonStore() ) {
            String amazonQuery = IntentHelper.toAmazonQuery(query);
            // An empty Amazon query means the link could not be converted, so a toast is shown
            // instead of opening anything.
            if (amazonQuery.length()>0) {
                IntentHelper.openLink(applicationContext, "amzn://apps/" + amazonQuery, "http://www.amazon.com/gp/mas/dl/" + amazonQuery);
            }
            else {
                Toast.makeText(applicationContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if( IntentHelper.isAlternativeStore( ) ) {
            String storeLink = IntentHelper.getAlternativeStoreLink(applicationContext, query);
            // A null or empty alternative link does nothing at all, with no toast.
            if( storeLink != null && !storeLink.equals("") )
                IntentHelper.openLink(applicationContext, storeLink, storeLink);
        } else {
            String webUrl = "";
            if( query.startsWith("details?") || query.startsWith("developer?")) webUrl = "http://play.google.com/store/apps/" + query;
            else if( query.startsWith("dev?") ) webUrl = "https://play.google.com/store/apps/" + query;
            else webUrl = "http://play.google.com/store/" + query;

			IntentHelper.openLink( applicationContext, "market://" + query, webUrl );
		}
	}
}
