/*
 * Opens the store page named by a string resource, picking the link format by store: Amazon
 * appstore links from the extracted package name, another store's link from MarketUtils, or else a
 * Play market: URI with a web fallback.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.widget.Toast;

public class Market119213
{
  public void runIntent(Context client)
  {
    String page = client.getApplicationContext().getResources().getString(R.string.Market119213_sublink);
    if (MarketUtils.isAmazonStore()) {
      String pkg = MarketUtils.extractPackageName(page);
      // An empty package name shows an error toast instead of opening anything.
      if (pkg.length() > 0) {
        String marketUri = "amzn://apps/" + pkg;
        String webUri = "http://www.amazon.com/gp/mas/dl/" + pkg;
        MarketUtils.openMarketLink(client, marketUri, webUri);
      } else {
        Toast.makeText(client, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (MarketUtils.isOtherStore()) {
      String marketUri = MarketUtils.getStoreLink(client, page);
      // A null or empty link silently does nothing.
      if ((marketUri != null) && (!marketUri.equals(""))) {
        MarketUtils.openMarketLink(client, marketUri, marketUri);
      }
    } else {
      String marketUri = "market://" + page;
      String webUri = page;
      // For example, "details?id=x" becomes a web link under store/apps/, while a page such as
      // "search?q=x" goes directly under store/.
      if (!(page.startsWith("details?")) && (!(page.startsWith("developer?")))) {
        webUri = "http://play.google.com/store/" + webUri;
      } else {
        webUri = "http://play.google.com/store/apps/" + webUri;
      }
      MarketUtils.openMarketLink(client, marketUri, webUri);
    }
  }
}
