/*
 * Shows a web page in a frameless dialog. In onStart the web view is sized to the screen minus
 * fixed margins, and then the page named by the URL argument is loaded. On stop it clears the link
 * that the owning record detail dialog keeps to it, when a holder was set.
 */
package com.cyrobex.tdlink.bp.fragment;

import app.medical.MedicalRecordStats;

import app.date.ViewUtils;

import app.ui.UrlLoadingWebViewClient;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cyrobex.tdlink.bp.R;

import java.util.HashMap;

/**
 * Loads the page given by the "URL" argument in a web view.
 */
public class FAQDialogFragmet extends NoFrameDialogFragmetBase {

	// Link back to the record detail dialog that refers to this dialog.
	public MedicalRecordStats holder;
	
	// Dialog body to display FAQ supports.
	public WebView webView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View dialogView = inflater.inflate(R.layout.dialog_fragment_indicator, container, false);
		webView = (WebView) dialogView.findViewById(R.id.fragment_faq_webview);
		return dialogView;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Margins are 24dp on each side horizontally and 96dp at top and bottom, converted to
		// pixels. At density 3 on a 1080 by 1920 screen, the view becomes 1080 - 144 = 936 wide
		// and 1920 - 576 = 1344 high.
		float marginLeft = ViewUtils.convertDimension(getActivity(), 24.0f, TypedValue.COMPLEX_UNIT_DIP);
		float marginRight = ViewUtils.convertDimension(getActivity(), 24.0f, TypedValue.COMPLEX_UNIT_DIP);
		float marginTop = ViewUtils.convertDimension(getActivity(), 96.0f, TypedValue.COMPLEX_UNIT_DIP);
		float marginBottom = ViewUtils.convertDimension(getActivity(), 96.0f, TypedValue.COMPLEX_UNIT_DIP);
		HashMap<String, Integer> screenSize = ViewUtils.getScreenSize(getActivity());
		int displayHeight = Math.round(screenSize.get("SCREEN_HEIGHT") - marginTop - marginBottom);
		int displayWidth = Math.round(screenSize.get("SCREEN_WIDTH") - marginLeft - marginRight);

		FrameLayout.LayoutParams dialogBodyParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
		if (dialogBodyParams == null) {
			dialogBodyParams = new FrameLayout.LayoutParams(displayWidth, displayHeight);
		} else {
			dialogBodyParams.width = displayWidth;
			dialogBodyParams.height = displayHeight;
		}
		
		webView.setLayoutParams(dialogBodyParams);
		
		// The fragment must be given an arguments bundle holding a URL string.
		String url = getArguments().getString("URL");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new UrlLoadingWebViewClient());
		webView.loadUrl(url);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// holder.payload is cast to RecordDetailDialog, so any holder set here must carry that
		// dialog.
		if (holder != null) {
			((RecordDetailDialog) holder.payload).mFaqDialog = null;
		}
	}
}
