/*
 * Inflates the web_view layout, fills in the title, wires the close button to the activity's
 * OnWebViewClose and starts loading the url. GetRootContainer gives the view to place and
 * GetWebView the page itself.
 */
package com.fennenia.framework;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * A page shown over the game, with its title and a close button. Links open inside it, so the
 * back key can go back through them.
 */
public class WebViewManager
{
	View rootContainer;
	WebView webView;
	
	public WebViewManager(String url, String pageTitle, final DDMActivity ctx)
	{
		// Inflated with no parent, so the root's layout attributes from the XML take effect only
		// once it is added to a parent.
		rootContainer = LayoutInflater.from(ctx).inflate(R.layout.web_view, null);
		((TextView) rootContainer.findViewById(R.id.webViewTitle)).setText(pageTitle);
		rootContainer.findViewById(R.id.webViewKill).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ctx.OnWebViewClose();
			}
		});
		webView = rootContainer.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
	
	public View GetRootContainer()
	{
		return rootContainer;
	}
	
	public WebView GetWebView()
	{
		return webView;
	}
}
