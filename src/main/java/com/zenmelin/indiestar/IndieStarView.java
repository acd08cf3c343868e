/*
 * Activity that shows the page named by the static URL in a JavaScript-enabled WebView sized to 90
 * percent of the screen. IndieStar sets URL before launching it. The WebView is handed to
 * IndieStarWebClient, which inserts it into the layout once a page finishes, and a
 * JavaScriptInterface exposed as Android lets the page close the activity. Both the back key and
 * the page's close end by sending Popup_Closed to every handler in IndieStar.closeHandlers.
 * setDontShowToday stores the day that IndieStar.shouldOpenPop checks.
 */
package com.zenmelin.indiestar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class IndieStarView extends Activity {
    
    private WebView webView;
    public static String URL  = "http://web.adportal.example/ad";
    public static boolean shouldCheckOpenPop = false;
    /**
     * Recomputed in every onCreate and sent to the page as the orientation parameter.
     */
    public static boolean isPortrait = false;
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 전체 사이즈를 구한다. 
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int winWidth = 0;
        int winHeight = 0;
        
        isPortrait = false;
        
        // Both branches give the same 90 percent size; only the portrait flag differs. Example: a
        // 1080 by 1920 pixel screen gives a 972 by 1728 window and counts as portrait, since width
        // is below height. Equal sides count as landscape.
        winWidth = (int) (metrics.widthPixels*0.90);
        winHeight = (int) (metrics.heightPixels*0.90);
        if(metrics.widthPixels < metrics.heightPixels ){
            winWidth = (int) (metrics.widthPixels*0.90);
            winHeight = (int) (metrics.heightPixels*0.90);
            isPortrait = true;
        }
        
        
        // 루트 레이아웃 설정
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rl.setLayoutParams(params);
        
        // 웹뷰 설정 및 추가
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        this.webView = new WebView(this);
        webView.setLayoutParams(webViewParams);
        // The web view is not added to rl here; the client adds it when a page finishes, so only
        // the progress bar shows while loading.
        webView.setWebViewClient( new IndieStarWebClient(rl) );
        webView.setHorizontalScrollBarEnabled( false );
        webView.setVerticalScrollBarEnabled( false );

        WebSettings set = webView.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);
        
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        
        // Appending with & assumes URL already has a query string, as the URLs built by IndieStar
        // do.
        webView.loadUrl(URL+"&orientation="+(isPortrait?"portrait":"landscape"));
        
        setContentView(rl); 
        
        // Applied after setContentView, so the window shrinks to the computed size.
        getWindow().setLayout(winWidth, winHeight);
        
    }
    
    @Override
    public void onBackPressed() {
        // finish takes the place of the default back handling, and the handlers are then told the
        // view has closed.
        finish();
        Iterator<CloseHandler> it = IndieStar.closeHandlers.iterator();
        while(it.hasNext()){
            CloseHandler closeHandler = it.next();
            UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
        }
        
    }
    
    public void setDontShowToday(){
        SharedPreferences pref = getSharedPreferences("INDIESTAR_PREF",MODE_PRIVATE);
        Editor editor = pref.edit();  
        
        Date cDate = new Date();
        String fDate = new SimpleDateFormat("yyyyMMdd").format(cDate);
        Log.v("setDontShowToday", fDate);
        editor.putString("OPEN_DATE", fDate);
        editor.commit();  
    }
}
