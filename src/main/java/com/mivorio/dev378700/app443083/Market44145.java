package com.mivorio.dev378700.app443083;

import android.content.Context;
import android.widget.Toast;

public class Market44145 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String link = appContext.getResources().getString(R.string.Market44145_sublink);
		if (ExternalLinkLauncher.isAmazonDevice()) {
			String appId = ExternalLinkLauncher.toAmazonAppId(link);
			// An empty app id shows a toast instead of launching anything.
			if (appId.length() > 0) {
				ExternalLinkLauncher.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (ExternalLinkLauncher.hasMarketApp()) {
			String appScheme = ExternalLinkLauncher.resolveMarketPackage(context, link);
			// A null or empty result opens nothing and shows no message.
			if ((appScheme != null) && (!appScheme.equals(""))) {
				ExternalLinkLauncher.openLink(context, appScheme, appScheme);
			}
		} else {
			String appScheme = "market://" + link;
			// For example, details?id=x goes under /store/apps/, while any other prefix goes
			// straight under /store/.
			String webUrl = (link.startsWith("details?") || link.startsWith("developer?")) ? "http://play.google.com/store/apps/" + link : "http://play.google.com/store/" + link;
			ExternalLinkLauncher.openLink(context, appScheme, webUrl);
		}
	}
}
