/*
 * Shows an alarm's instructions as HTML in a WebView, under a header whose text is set once in the
 * constructor.
 */
package com.mellarel.security.commandcentremobile.alarms.viewHolders;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.R;

import java.nio.charset.StandardCharsets;

public class AlarmWebViewHolder extends AlarmBaseViewHolder
{
    private RelativeLayout mRelativeLayoutContent;
    private WebView mWebView;

    public AlarmWebViewHolder(View root)
    {
        super(root);

        TextView header = root.findViewById(R.id.textViewHeader);
        header.setText(root.getContext().getString(R.string.alarm_detail_instructions));
        mRelativeLayoutContent = root.findViewById(R.id.relativeLayoutContent);
        mWebView = root.findViewById(R.id.webView);
    }

    public void loadData(byte[] webContent)
    {
        // The bytes are decoded as UTF-8 and loaded as text/html with no base URL, so the page is
        // rendered from the string alone.
        String webContentStr = new String(webContent, StandardCharsets.UTF_8);
        mWebView.loadDataWithBaseURL(null, webContentStr, "text/html", null, null);
        // Switching the container to wrap content lets its height follow the WebView.
        mRelativeLayoutContent.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
    }
}
