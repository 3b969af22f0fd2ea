/*
 * Shows a full-screen dialog whose web view loads the page named by the "URL" argument, with
 * JavaScript turned on. The close button reports result code 0 to the target fragment and
 * dismisses the dialog, and the page's script can also close it through js("finish").
 */
package com.cyrobex.tdlink.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.cyrobex.tdlink.bp.R;

public class FAQGetStartAnimFragmet extends FullScreenDialogFragmentBase
{
    public WebView webView;

    public final View.OnClickListener closeClickListener = new View.OnClickListener()
    {

        @Override
        public final void onClick(View view)
        {
            // The host activity's intent is passed as the result data.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, getActivity().getIntent());
            dismiss();
        }

    };

    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(R.layout.dialog_faq_anim, viewgroup, false);
        webView = (WebView)view.findViewById(R.id.faq_anim_webview);
        ((ImageButton)view.findViewById(R.id.faq_anim_close)).setOnClickListener(closeClickListener);
        return view;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Requires arguments carrying the "URL" key.
        String url = getArguments().getString("URL");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // The fragment itself is exposed to the page's script under the name "android".
        webView.addJavascriptInterface(this, "android");
    }

    // Called from the page's script; "finish" closes the dialog
    @JavascriptInterface
    public void js(String command)
    {
        // Any other command is ignored.
        if(command.equals("finish"))
            dismiss();
    }
}
