/*
 * Methods that pages in IndieStarView call from JavaScript through the name Android: showing a
 * toast, opening a store link, and closing the view. The context must be the IndieStarView
 * instance, because IndieStarClose casts it to Activity and, when asked, to IndieStarView.
 */
package com.zenmelin.indiestar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.List;

public class JavaScriptInterface {
   private Context context;
   private String TAG = "INDI_STAR";
   
   public JavaScriptInterface(Context context) {
      this.context = context;
   }
   /**
    * From API 17 on, a page can call only methods annotated with JavascriptInterface.
    */
   @JavascriptInterface
   public void toastMessage( String sToastMessage ) {
      Toast.makeText( context, sToastMessage, Toast.LENGTH_SHORT ).show();
   }
   
   @JavascriptInterface
   public void linkToMarket(String url) {
       Log.d(TAG, "linkToMarket, "+url);
       
       // check if there's any markets app in device
       Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
       // The referrer is appended with &, so url is expected to carry a query already; SUPERSTAR_
       // plus the package name is tagged onto it.
       marketLaunch.setData(Uri.parse(url + "&referrer=SUPERSTAR_"+IndieStar.package_name));      
       boolean marketFound = false;
       List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(marketLaunch, 0);
       // Only an activity from the com.android.vending package is chosen, and it is targeted
       // explicitly, so no chooser appears. The flags keep the store out of recents and in its own
       // task.
       for (ResolveInfo otherApp: otherApps) {
           // look for Google Play application
           if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
               ActivityInfo otherAppActivity = otherApp.activityInfo;
               ComponentName componentName = new ComponentName(
                       otherAppActivity.applicationInfo.packageName,
                       otherAppActivity.name
                       );

               marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               marketLaunch.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
               marketLaunch.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
               marketLaunch.setComponent(componentName);
               context.startActivity(marketLaunch);
               marketFound = true;
               break;
           }
       }
       // With no matching store app, the link opens in any viewer, using a different referrer
       // form. This intent has no NEW_TASK flag, so it relies on the context being an Activity.
       if(!marketFound){     
           Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "&referrer=from="+IndieStar.package_name));
           context.startActivity(webIntent);
       }
   }
   
   @JavascriptInterface
   public void IndieStarClose(boolean isDontShowToday){
       Log.d(TAG, "Indiestar close: donShowToday:"+isDontShowToday);
       Activity curActivity = (Activity)context;
       
       // Saving OPEN_DATE before finishing makes shouldOpenPop return false for the rest of the
       // day.
       if(isDontShowToday){
           IndieStarView indiestarView = (IndieStarView)curActivity;
           indiestarView.setDontShowToday();
       }
       curActivity.finish();
       Iterator<CloseHandler> it = IndieStar.closeHandlers.iterator();
       while(it.hasNext()){
           CloseHandler closeHandler = it.next();
           UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
       }
   }
}
