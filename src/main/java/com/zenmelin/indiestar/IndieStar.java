/*
 * Static entry points that show server-driven popups, more-games pages and notices, handle sharing
 * and points, and keep their configuration in shared static fields. Start sets the package name
 * that every URL sends as the aid parameter, so it should run before the other calls. Most display
 * methods first ask getJSONFromUrl for a list from the admin server. When that list is non-empty
 * they store a page URL in IndieStarView.URL and launch that activity; otherwise they send
 * Popup_Closed to every registered close handler. shouldOpenPop and IndieStarView.setDontShowToday
 * share the OPEN_DATE preference, which limits the gated popups to once per day.
 */
package com.zenmelin.indiestar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IndieStar {
    private String TAG = "INDI_STAR";
    // startIndieStar configuration
    public static String server_url = "web.adportal.example";
    /**
     * Base of the admin endpoints that are queried before content is shown and by the share and
     * point calls; unlike server_url it already carries its scheme.
     */
    public static String admin_server_url = "http://api.adportal.example";
    public static String app_id = "test_app_id";
    /**
     * Sent as the aid query value in every URL built here, and replaced by Start.
     */
    public static String package_name = "test_package_id";
    public static String version = "2.48";
    /**
     * Shared by every path that ends a display: IndieStar, IndieStarView and JavaScriptInterface
     * all iterate it to send Popup_Closed. No method here removes entries, and a pair registered
     * twice is notified twice.
     */
    public static List<CloseHandler> closeHandlers = new ArrayList<CloseHandler>();
    
    /**
     * Appends a handler. class_name is passed to UnitySendMessage as the Unity game object name,
     * and method_name as the method invoked there.
     */
    public static void RegisterCloseHandler(String class_name, String method_name){
        CloseHandler closeHandler = new CloseHandler(class_name, method_name);
        closeHandlers.add(closeHandler);
    }
    
    /**
     * Only overwrites the static app_id and package_name and fetches nothing, so calls made before
     * Start use the built-in package_name.
     */
    public static void Start(String app_id, String package_name){
        Log.v("INDI_STAR", "Start ver." + version);
        Log.v("INDI_STAR", "Start with parameter - app_id:"+ app_id + " package_name:" + package_name);
        IndieStar.app_id = app_id;
        IndieStar.package_name = package_name;
    }
    
    /**
     * Shows the notice popup at most once per day. It opens IndieStarView only when the notice_pop
     * endpoint returns a non-empty list and shouldOpenPop returns true. In every other case it
     * notifies the close handlers right away.
     */
    public static void Popup(Context mContext){
        Log.v("INDI_STAR", "Popup");
        	String contentsUrl = admin_server_url + "/ad/notice_pop/AOS?aid=" + IndieStar.package_name;
            Log.v("INDI_STAR", "contents_url:" + contentsUrl);
            JSONParser p = new JSONParser();
            // A null result and an empty array are both treated as nothing to show.
            JSONArray c = p.getJSONFromUrl(contentsUrl);
            
            if(c != null && c.length() > 0){
                Log.v("INDI_STAR", "IndieStarStart");

                Log.v("INDI_STAR", "shouldOpenPop:"+IndieStar.shouldOpenPop(mContext));
                // An OPEN_DATE equal to today, written by setDontShowToday, suppresses the popup,
                // and the handlers get Popup_Closed as if it had been shown and closed.
                if(!shouldOpenPop(mContext)){
                    Log.v("INDI_STAR", "skip open pop");
                    Iterator<CloseHandler> it = closeHandlers.iterator();
                    while(it.hasNext()){
                        CloseHandler closeHandler = it.next();
                        UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
                    }
                    
                }else{
                    Log.v("INDI_STAR", "open pop");
                    // The static URL must be set before startActivity, because
                    // IndieStarView.onCreate reads it when the activity is created; another call
                    // made before that would overwrite it.
                    IndieStarView.URL = "http://" + IndieStar.server_url + "/ad/AOS" +"?aid=" + IndieStar.package_name;
                    // This is true only on the two paths gated by shouldOpenPop: this one and
                    // GameNoticePopup.
                    IndieStarView.shouldCheckOpenPop = true;
                    Intent indiestarView = new Intent(mContext, IndieStarView.class);
                    // NEW_TASK lets the launch work when mContext is not an Activity, such as an
                    // application context.
                    indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(indiestarView);
                }
            }else{                                       
                Log.v("SUPERSTAR_SDK", "no Popup AD banner is available at this moment. doing nothing is intended behavior");
                Iterator<CloseHandler> it = closeHandlers.iterator();
                while(it.hasNext()){
                    CloseHandler closeHandler = it.next();
                    UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
                }
            }
    }
    
    /**
     * Checks availability with the same moregamesimple endpoint as MoreGameSimple but opens the
     * /moreGame page; no daily limit applies.
     */
    public static void MoreGame(Context mContext) {
        Log.v("INDI_STAR", "MoreGame");
            String contentsUrl = admin_server_url + "/ad/moregamesimple/AOS?aid=" + IndieStar.package_name;
            Log.v("INDI_STAR", "contents_url:" + contentsUrl);
            JSONParser p = new JSONParser();
            JSONArray c = p.getJSONFromUrl(contentsUrl);
            //if there is more game, open moregame web view
            if(c != null && c.length() > 0){
                Log.v("SUPERSTAR_SDK", "more game banner available:" + c.length());
                IndieStarView.URL = "http://" + IndieStar.server_url + "/moreGame/AOS" +"?aid=" + IndieStar.package_name;
                IndieStarView.shouldCheckOpenPop = false;
                Intent indiestarView = new Intent(mContext, IndieStarView.class);
                indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(indiestarView);
            }else{
                Log.v("SUPERSTAR_SDK","no more games banner is available at this moment. doing nothing is intended behavior");
                Iterator<CloseHandler> it = closeHandlers.iterator();
                while(it.hasNext()){
                    CloseHandler closeHandler = it.next();
                    UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
                }
            }
    }
    
    /**
     * Makes the same check as MoreGame and differs only in opening the /moreGameSimple page.
     */
    public static void MoreGameSimple(Context mContext) {
        Log.v("INDI_STAR", "MoreGameSimple");
        String contentsUrl = admin_server_url + "/ad/moregamesimple/AOS?aid=" + IndieStar.package_name;

        Log.v("INDI_STAR", "contents_url"+ contentsUrl);
        JSONParser p = new JSONParser();
        JSONArray c = p.getJSONFromUrl(contentsUrl);
        
        if(c != null && c.length()>0){
            Log.v("INDI_STAR", "IndieStarStart");
            IndieStarView.URL = "http://" + IndieStar.server_url + "/moreGameSimple/AOS" +"?aid=" + IndieStar.package_name;
            IndieStarView.shouldCheckOpenPop = false;
            Intent indiestarView = new Intent(mContext, IndieStarView.class);
            indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(indiestarView);
        } else {
            Log.v("SUPERSTAR_SDK","no more games banner is available at this moment. doing nothing is intended behavior");
            Iterator<CloseHandler> it = closeHandlers.iterator();
            while(it.hasNext()){
                CloseHandler closeHandler = it.next();
                UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
            }
        }  
    }
    
    /**
     * Opens the notice page with no server check and no daily limit, and sends no close
     * notification itself; only the view's back key or its JavaScript close notifies the handlers.
     */
    public static void CoverFlow(Context mContext){
        Log.d("INDI_STAR", "IndieStarStart");
        IndieStarView.URL =  "http://" + IndieStar.server_url + "/notice/AOS" +"?aid=" + IndieStar.package_name;
        IndieStarView.shouldCheckOpenPop = false;
        Intent indiestarView = new Intent(mContext, IndieStarView.class);
        indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(indiestarView);
    }
    
    public static void GameNoticePopup(Context mContext){
    	Log.v("INDI_STAR", "GameNoticePopup");
    	
    	// Language and country come from the current resource locale, for example zh and TW.
    	String lang = mContext.getResources().getConfiguration().locale.getLanguage();
        String country = mContext.getResources().getConfiguration().locale.getCountry();
        String contentsUrl = admin_server_url + "/notice/notice_banner/AOS?aid=" + IndieStar.package_name + "&lang=" + lang;
        // Only zh, es and pt get the country appended. Because lang is the last parameter, the
        // suffix lands on it: zh with country TW gives lang=zh-TW, while en stays lang=en.
        if(lang.equals("zh") || lang.equals("es") || lang.equals("pt")) {
            contentsUrl += "-" + country;
        }
        
        Log.v("INDI_STAR", "contents_url:" + contentsUrl);
        JSONParser p = new JSONParser();
        JSONArray c = p.getJSONFromUrl(contentsUrl);
        if(c != null && c.length() > 0){
            Log.v("INDI_STAR", "IndieStarStart");
            
            Log.v("INDI_STAR", "shouldOpenPop:"+IndieStar.shouldOpenPop(mContext));
            if(!shouldOpenPop(mContext)){
                Log.v("INDI_STAR", "skip open pop");
                Iterator<CloseHandler> it = closeHandlers.iterator();
                while(it.hasNext()){
                    CloseHandler closeHandler = it.next();
                    UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
                }
            }else{
                Log.v("INDI_STAR", "open pop");
                // The page URL repeats the language rule of the availability check, so both
                // requests use the same language value.
                IndieStarView.URL = "http://" + IndieStar.server_url + "/notice/AOS" +"?aid=" + IndieStar.package_name + "&lang=" + lang;
                if(lang.equals("zh") || lang.equals("es") || lang.equals("pt")) {
                    IndieStarView.URL += "-" + country;
                }
                IndieStarView.shouldCheckOpenPop = true;
                Intent indiestarView = new Intent(mContext, IndieStarView.class);
                indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(indiestarView);
            }
        }else{                                       
            Log.v("SUPERSTAR_SDK", "no Popup GameNotice banner is available at this moment. doing nothing is intended behavior");
            Iterator<CloseHandler> it = closeHandlers.iterator();
            while(it.hasNext()){
                CloseHandler closeHandler = it.next();
                UnityPlayer.UnitySendMessage(closeHandler.gameObject, closeHandler.method, "Popup_Closed");
            }
        }
    }
    
    /**
     * Sends strUrl as plain text through the system share chooser. The chooser intent is the one
     * actually started, so it also needs NEW_TASK when the context is not an Activity.
     */
    public static void GameShare(Context mContext, String strUrl)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, strUrl);
        Intent new_intent = Intent.createChooser(share, "공유");
        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(new_intent);
    }
    
    /**
     * Builds a share key as the MD5 hex of the advertising ID, an underscore and aos_pack_name. It
     * reports that key to the share_url endpoint together with both package identifiers and the
     * language, then returns the click URL carrying the key. The server response is discarded, so
     * the returned URL is the same whether or not the report succeeded.
     */
    public static String GetShareUrl(Context mContext, String aos_pack_name, String ios_apple_id)
    {
        // getAdvertisingId can return null; string concatenation then puts the text null into both
        // the hash input and the adid parameter.
        String strADID = getAdvertisingId(mContext);
        String strKey = getEncMD5(strADID + "_" + aos_pack_name);
        
        String lang = mContext.getResources().getConfiguration().locale.getLanguage();
        String country = mContext.getResources().getConfiguration().locale.getCountry();
        String contentsUrl = admin_server_url + "/share/share_url/AOS?key=" + strKey + "&adid=" + strADID + "&aos_pack_name=" + aos_pack_name + "&ios_apple_id=" + ios_apple_id + "&language=" + lang;
        
        // Applies the same zh, es and pt country suffix as GameNoticePopup to the trailing
        // language parameter.
        if(lang.equals("zh") || lang.equals("es") || lang.equals("pt")) {
            contentsUrl += "-" + country;
        }
        
        JSONParser p = new JSONParser();
        p.getJSONFromUrl(contentsUrl);
        
        return "http://share.adportal.example/share/click/AOS?key="+strKey;
    }
    
    /**
     * Spends iNum points for strKey and returns the balance the server reports afterwards. It
     * returns -1 when the result is null, when the first object's code is not 1000, or when
     * parsing fails. Example: code 1000 with current_point 40 returns 40, and any other code
     * returns -1.
     */
    public static int Consume(String strKey, int iNum)
    {
        String strContentsUrl = admin_server_url + "/share/consume/AOS?key="+strKey+"&num="+iNum;
        JSONParser p = new JSONParser();
        JSONArray c = p.getJSONFromUrl(strContentsUrl);
        int iResult = -1;
        if(c == null){
            return iResult;
        }
        
        try{
            // Only the first element is read. An empty array makes getJSONObject(0) throw
            // JSONException, which leaves iResult at -1.
            int iCode = c.getJSONObject(0).getInt("code");
            if(iCode == 1000)
            {
                iResult = c.getJSONObject(0).getInt("current_point");
            }
            else
            {
                iResult = -1;
            }
            
        } catch(JSONException e){
            e.printStackTrace();
        }
        
        return iResult;
    }
    
    /**
     * Returns today, current_point and total joined by commas, for example 5,120,300. It returns
     * an empty string when the result is null, the code is not 1000, or parsing fails.
     */
    public static String GetBalance(String strKey)
    {
        String strContentsUrl = admin_server_url + "/share/balance/AOS?key="+strKey;
        JSONParser p = new JSONParser();
        JSONArray c = p.getJSONFromUrl(strContentsUrl);
        String strResult = "";
        if(c == null){
            return strResult;
        }
        
        try{
            int iCode = c.getJSONObject(0).getInt("code");
            if(iCode == 1000)
            {
                strResult = c.getJSONObject(0).getInt("today") + ","+ c.getJSONObject(0).getInt("current_point") + "," + c.getJSONObject(0).getInt("total");
                
                Log.v("Result", strResult);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
            
        return strResult;
    }
        
    /**
     * Returns true unless the stored OPEN_DATE equals today's date formatted as yyyyMMdd, so the
     * empty default makes the first run true. Only the day is compared, so the suppression set by
     * setDontShowToday ends at the next midnight in the default time zone.
     */
    public static boolean shouldOpenPop(Context mContext){
        Date cDate = new Date();
          
        String fDate = new SimpleDateFormat("yyyyMMdd").format(cDate);
        
        // Uses the same preference file and key that IndieStarView.setDontShowToday writes.
        SharedPreferences pref = mContext.getSharedPreferences("INDIESTAR_PREF",Context.MODE_PRIVATE);
        String openDate = pref.getString("OPEN_DATE", "");
        
        Log.v("indiestar", "openDate:"+openDate + " fDate:"+fDate);
        if(!openDate.equals(fDate)){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Returns the MD5 digest of str as 32 lowercase hex digits, or null if the MD5 algorithm is
     * unavailable. str.getBytes uses the platform default charset, so non-ASCII input is hashed in
     * that encoding.
     */
    public static String getEncMD5(String str){
        String MD5 = ""; 
        try{
            MessageDigest md = MessageDigest.getInstance("MD5"); 
            md.update(str.getBytes()); 
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer(); 
            for(int i = 0 ; i < byteData.length ; i++){
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair.
                // For example, byte 0x0a gives 10+256=266, hex 10a, kept as 0a; byte -1 masks to
                // 255, gives 511, hex 1ff, kept as ff.
                sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
            }
            MD5 = sb.toString();
            
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace(); 
            MD5 = null; 
        }
        return MD5;
    }
    
    /**
     * Returns the Google Play services advertising ID, or null when that lookup fails.
     */
    public static String getAdvertisingId(Context mContext) {
        
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When one of the caught exceptions has left idInfo null, getId throws
        // NullPointerException; that exception is caught, so the method returns null.
        String advertId = null;
        try{
            advertId = idInfo.getId();
        }catch(NullPointerException e){
            e.printStackTrace();
        }
            
        return advertId;
    }
}
