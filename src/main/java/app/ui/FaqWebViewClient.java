/*
 * Handles link clicks and page loads for WebViews in the EULA and FAQ screens, with the behavior
 * picked by mode. Mode 0 sends every link to another app through a view intent, and every other
 * mode loads the link in the same WebView. When a page finishes, modes 1 and 2 show the host's
 * keyboardLayout, hide its toolbar or layout bars and its back and help buttons, and scroll back
 * to the top. The host must be the fragment type that its mode casts to.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyrobex.tdlink.bp.fragment.EulaDialogFragment;
import com.cyrobex.tdlink.bp.fragment.FAQContentFragmentBase;
import com.cyrobex.tdlink.bp.fragment.FAQMedicationContentFragmentBase;

public final class FaqWebViewClient extends WebViewClient {
    public final androidx.fragment.app.Fragment host;
    public final int mode;

    public FaqWebViewClient(int mode, androidx.fragment.app.Fragment host) {
    	this.mode = mode;
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	switch (mode) {
    	case 0: {
    		// Returning true after starting the ACTION_VIEW intent from the EULA dialog fragment
    		// keeps the WebView from loading the link itself.
    		Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            EulaDialogFragment eulaFragment = (EulaDialogFragment)host;
            eulaFragment.startActivity(intent);
            return true;
    	}
    	case 1: {
    		 // Mode 1 and any value other than 0 load the link in this same WebView and report it
    		 // as handled.
    		 view.loadUrl(url);
    		 return true;
    	}
    	default: {
    		view.loadUrl(url);
    		return true;
    	}
    	}
    	
       
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	switch (mode) {
    	case 1: {
    		super.onPageFinished(view, url);
            // In mode 1 the host must be a FAQContentFragmentBase, or this cast throws.
            FAQContentFragmentBase content = (FAQContentFragmentBase)this.host;
            content.keyboardLayout.setVisibility(View.VISIBLE);
            content.toolbar.setVisibility(View.INVISIBLE);
            content.contentBar.setVisibility(View.INVISIBLE);
            content.backButton.setVisibility(View.INVISIBLE);
            content.helpButton.setVisibility(View.INVISIBLE);
            // Each finished page is shown from its top.
            view.scrollTo(0, 0);
    		return;
    	}
    	case 2: {
    		 super.onPageFinished(view, url);
             FAQMedicationContentFragmentBase medicationContent = (FAQMedicationContentFragmentBase)this.host;
             medicationContent.keyboardLayout.setVisibility(View.VISIBLE);
             medicationContent.secondLayout.setVisibility(View.INVISIBLE);
             medicationContent.firstLayout.setVisibility(View.INVISIBLE);
             medicationContent.backButton.setVisibility(View.INVISIBLE);
             medicationContent.helpButton.setVisibility(View.INVISIBLE);
             view.scrollTo(0, 0);
    		return;
    	}
    	default: {
    		super.onPageFinished(view, url);
    		return;
    	}
    	}

    }
}
