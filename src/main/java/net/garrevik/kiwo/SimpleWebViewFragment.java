/*
 * Inflates a layout that holds a WebView and loads the URL from the "url" argument.
 */
package net.garrevik.kiwo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given as the "url" argument; links open inside the app.
 */
public class SimpleWebViewFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		WebView webView = view.findViewById(R.id.webview);
		// A plain WebViewClient makes the WebView follow links itself instead of handing them to a
		// browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));
		return view;
	}
}
