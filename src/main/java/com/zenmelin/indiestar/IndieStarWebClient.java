/*
 * WebViewClient that shows a centered spinner in the layout while a page loads, then inserts the
 * web view itself into that layout when loading finishes.
 */
package com.zenmelin.indiestar;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class IndieStarWebClient extends WebViewClient {
    
    private RelativeLayout rl;
    private ProgressBar pb;
    
    public IndieStarWebClient(RelativeLayout _rl){
        rl = _rl;
        
        pb = new ProgressBar( rl.getContext() ); 
        pb.setIndeterminate( true );
        pb.setHorizontalScrollBarEnabled( false );
        pb.setVerticalScrollBarEnabled( false );
        
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pb.setLayoutParams(pbParams);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Removing first avoids adding a child that already has a parent, which would throw
        // IllegalStateException when a page starts more than once.
        rl.removeView( pb );
        rl.addView( pb );
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        rl.removeView( pb );
        
        // Detaching the view first lets each finished page re-add it on top, including after
        // redirects or link navigation.
        if( view.getParent() != null){
            rl.removeView( view );
        }
        rl.addView( view );
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Keep links inside this WebView instead of opening an external browser
        view.loadUrl(url);
        return true;
    }
}
