package com.gemius.mobilemeter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gemius.netpanel.R;

/**
 * Shows one of the legal documents in a WebView.
 */
public class WebFragment extends Fragment {
    private static final String ARG_DOCUMENT_TYPE = "document_type";

    public enum DocumentType {
        PRIVACY_POLICY(R.string.privacy_policy_url),
        TERMS_AND_CONDITIONS(R.string.term_of_use_url);

        private final int urlResId;

        DocumentType(int urlResId) {
            this.urlResId = urlResId;
        }
    }

    public static WebFragment forDocument(DocumentType type) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCUMENT_TYPE, type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DocumentType type = DocumentType.valueOf(getArguments().getString(ARG_DOCUMENT_TYPE));
        WebView webView = new WebView(getActivity());
        // keeps redirects and links inside this view instead of handing them to a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(type.urlResId));
        return webView;
    }
}
