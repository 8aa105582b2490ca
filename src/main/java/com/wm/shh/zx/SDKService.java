/*
 * Bridges string commands from Unity into Android code and runs a resource-unpacking chain.
 * jniCall packs a function name and JSON string into a Message for the Handler built in init; the
 * Handler passes it to onFuncCall, which matches the name on the activity's UI thread and forwards
 * it to overridable hooks (empty here) or to helper utilities. init must run before any jniCall,
 * because it sets the static instance, the activity and the Handler. init also loads the archive
 * list from the asset u7zRes.txt. UnzipRes then extracts one .7z asset per call on a new thread,
 * each success calling it again, and writes the app version code to localVersion.txt when all are
 * done so later launches skip extraction. Results go back to Unity as UnitySendMessage calls to
 * the "AndroidHelper" object.
 */
package com.wm.shh.zx;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hzy.lib7z.IExtractCallback;
import com.hzy.lib7z.Z7Extractor;
import com.unity3d.player.UnityPlayer;
import com.tortatix.zhuxian.ImageUtilities;
import com.tortatix.zhuxian.ResUtilities;
import com.tortatix.zhuxian.Utilities;
import com.tortatix.zhuxian.notification.NotificationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class SDKService {
    /**
     * Set by init and read by the dispatcher and by the static UnzipRes, so it is null until init
     * has run.
     */
    static Activity unity3DActivity;
    /**
     * Set to the object whose init ran last; jniCall and UnzipRes go through it, so both throw
     * before init.
     */
    public static SDKService instance;
    static final String TAG = "SDKService";
    
    /**
     * Created in init; a doCall before init throws NullPointerException here.
     */
    private Handler handler = null;
    private static final int MSG_FUNC_CALL = 301;
    private static final String ParamJson = "paramJson";
    private static final String FunctionName = "FunctionName";

    private GoodVoiceService goodVoiceService = new GoodVoiceService();
    public ScreenRecordService screenRecordService;

    /**
     * Filled by initRes with one entry per line of u7zRes.txt; fileName[i] is an archive base name
     * and fileNameConfig[i] is that entry's flag, where "1" makes UnzipRes skip the archive.
     */
    public static String[] fileName;
    public static String[] fileNameConfig;
    /**
     * Absolute path of localVersion.txt in the app's external files directory; empty until initRes
     * runs.
     */
    public static String localVersionPath = "";
    /**
     * Position in fileName of the archive UnzipRes is working on. It is -1 until the first call
     * and is never reset, so each call moves one entry forward; a failed archive steps it back.
     */
    static int index = -1;
    
    /**
     * Static entry point; it only forwards to the live instance, so the actual work happens on the
     * Handler's thread and then the UI thread.
     */
    public static void jniCall(String func, String json)
    {
        SDKService.instance.doCall(func, json);
    }
    
    private void doCall(String func, String json)
    {
        // The name and JSON travel in the Message's Bundle under the ParamJson and FunctionName
        // keys; handleMessage in init reads them back with the same keys.
        Message msg = new  Message();
        msg.what = MSG_FUNC_CALL;
        Bundle bundle = new Bundle();
        bundle.putString(ParamJson, json);
        bundle.putString(FunctionName, func);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    /**
     * paramJson must not be null, because the log line calls toString on it before any branch
     * runs. Branches are tried in order and the first match wins. Some test equals and others
     * endsWith, so "xOpenSurvey" also reaches OpenSurvey. Names with empty branches are accepted
     * and do nothing, which keeps them out of the error log at the end.
     */
    private void onFuncCall(final String func, final String paramJson)
    {
    	Runnable r = ()-> {
                Log.d(TAG, "----onFuncCall: func="+ func + "  -----paramJson:" + paramJson.toString());

                  if (func.equals("doLogin"))
                  {
                	  doLogin();
                  }
                  else if (func.equals("doLogout"))
                  {
                	  doLogout();
                  }
                  else if (func.equals("doPay"))
                  {
                	  doPay(paramJson);
                  }
                  else if (func.equals("showQuit"))
                  {
                	  Utilities.showQuit(unity3DActivity);  
                  }
                  else if (func.equals("notification"))
                  {
                	  NotificationHelper.SendNotification(unity3DActivity, paramJson);
                  }    
                  else if (func.equals("cleanNotification"))
                  {
                	  NotificationHelper.CancelAllNotifications();
                  }
                  else if (func.equals("pickImage"))
                  {
                	  ImageUtilities.pickImage(unity3DActivity, paramJson);
                  }                  
                  else if (func.equals("ShareMoments"))
                  {
                      ShareMoments(paramJson);
                  }
                  else if (func.equals("ShareWeiChat"))
                  {
                      ShareWeiChat(paramJson);
                  }
                  else if (func.equals("ShareWeiBo"))
                  {
                      ShareWeiBo(paramJson);
                  }
                  else if (func.equals("ShareQQZone"))
                  {
                      ShareQQZone(paramJson);
                  }
                  else if (func.equals("ShareFacebook"))
                  {
                      ShareFacebook(paramJson);
                  }
                  else if (func.equals("ShareLine"))
                  {
                      ShareLine(paramJson);
                  }
                  else if (func.equals("ShareInstgram"))
                  {
                      ShareInstgram(paramJson);
                  }
                  else if (func.equals("RecordEvent"))
                  {
                	  RecordEvent(paramJson);
                  }
                  else if (func.equals("SaveImageToGallery"))
                  {
                      ImageUtilities.SaveImageToGallery(unity3DActivity, paramJson);
                  }
                  else if (func.equals("OnRoleCreat"))
                  {
                	  OnRoleCreat(paramJson);
                  }
                  else if (func.equals("OnRoleLogin"))
                  {
                	  OnRoleLogin(paramJson);
                  }
                  else if (func.equals("OnRoleLevelUp"))
                  {
                	  OnRoleLevelUp(paramJson);
                  }
                  else if (func.equals("OnVipLevelUp"))
                  {
                	  OnVipLevelUp(paramJson);
                  }
                  else if (func.endsWith("OpenSurvey"))
                  {
                	  OpenSurvey(paramJson);
                  }
                  else if (func.endsWith("CopyToClipboard"))
                  {
                	  Utilities.CopyToClipboard(unity3DActivity, paramJson);
                  }
                  else if (func.endsWith("seeQRCode"))
                  {
                  }
                  else if (func.endsWith("AnchorDoStart"))
                  {
                  }
                  else if (func.endsWith("AnchorDoStop"))
                  {
                  }
                  else if (func.endsWith("AnchorDoStartByRoomId"))
                  {
                  }
                  else if (func.endsWith("AnchorGetRoomList"))
                  {
                  }
                  else if (func.endsWith("AnchorSendChat"))
                  {
                  }
                  else if (func.endsWith("AnchorSendGift"))
                  {
                  }
                  else if (func.endsWith("IsWifiEnable"))
                  {
                	  // The boolean is turned into the string "true" or "false" for Unity.
                	  UnityPlayer.UnitySendMessage("AndroidHelper", "OnWifiEnable", "" + Utilities.IsWifiEnable(unity3DActivity));
                  }
                  else if (func.endsWith("OpenWifiSetting"))
                  {
                	  Utilities.OpenWifiSetting(unity3DActivity);
                  }
                  else if (func.endsWith("TheVoiceStartRecord"))
                  {
                	  goodVoiceService.StartRecord(unity3DActivity, paramJson);
                  }
                  else if (func.endsWith("TheVoiceStopRecord"))
                  {
                	  goodVoiceService.StopRecord();
                  }
                  else if (func.endsWith("TheVoiceStartPlay"))
                  {
                	  goodVoiceService.StartPlay(paramJson);
                  }
                  else if (func.endsWith("TheVoiceStopPlay"))
                  {
                	  goodVoiceService.StopPlay();
                  }
                  else if (func.endsWith("TheVoicePausePlay"))
                  {
                	  goodVoiceService.PausePlay();
                  }
                  else if (func.endsWith("TheVoiceContinuePlay"))
                  {
                	  goodVoiceService.ContinuePlay();
                  }
                  else if (func.endsWith("TheVoiceGetDuration"))
                  {
                	  goodVoiceService.GetDuration();
                  }
                  else if (func.endsWith("CosUpload"))
                  {
                	  CosUpload(paramJson);
                  }
                  else if (func.endsWith("CosDownload"))
                  {
                	  CosDownload(paramJson);
                  }
                  else if (func.endsWith("CosDeleteFile"))
                  {
                	  CosDeleteFile(paramJson);
                  }
                  else if (func.endsWith("CosCreateDir"))
                  {
                	  CosCreateDir(paramJson);
                  }
                  else if (func.endsWith("CosDeleteDir"))
                  {
                	  CosDeleteDir(paramJson);
                  }
                  else if (func.endsWith("ShareWeb"))
                  {
                  }
                  else if (func.endsWith("SendVivoEvent"))
                  {
                  }
                  else if (func.endsWith("OpenOppoGameCenter"))
                  {
                  }
                  else if (func.endsWith("OpenOppoGameUrl"))
                  {
                  }
                  else if (func.endsWith("beginScreenRecord"))
                  {
                	  // screenRecordService is only created on Lollipop or later in init, so the
                	  // same version check keeps this call from reaching a null field.
                	  if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                	  screenRecordService.beginScreenRecord();
                  }
                  else if (func.endsWith("stopScreenRecord"))
                  {
                	  if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                	  screenRecordService.stopScreenRecord();
                  }
                  else if (func.equals("enterUserCenter"))
                  {
                      enterUserCenter();
                  }
                  else if (func.equals("doAppBBS"))
                  {
                      doAppBBS();
                  }
                  else if (func.equals("OppenAppSettings"))
                  {
                      Utilities.OppenAppSettings(unity3DActivity);
                  }
                  else if (func.equals("ShowWaitDialog"))
                  {
                  }
                  else if (func.equals("HideWaitDialog"))
                  {
                  }
                  else if (func.endsWith("SendSumsungEvent"))
                  {
                  }
                  else if (func.endsWith("OpenIdentification"))
                  {
                  }
                  else if (func.endsWith("OnGameLoginCorrect"))
                  {
                	  OnGameLoginCorrect(paramJson);
                  }
                  else if (func.endsWith("UnzipRes"))  //解压资源
                  {
                	  // The first call comes from here on the UI thread; every later archive is
                	  // started from the extractor's success callback on a worker thread.
                	  UnzipRes();
                  }
                  else if (func.endsWith("FCMLogin") || func.endsWith("FCMLogout") || func.endsWith("ActivityResult"))
                  {
                  }
                  else if (func.endsWith("SoundTouchProcessWav"))
                  {
                	  SoundTouch.SoundTouchProcessWav(paramJson);
                  }
                  else if (func.endsWith("openUserTerm") || func.endsWith("OpenCompliance"))
                  {
                  } else if (func.equals("OnClickAuthMenu")) {
                      OnClickAuthMenu();
                  }
                  else
                  {
                      // Unknown names are only logged; Unity gets no reply.
                      Log.e(TAG, "error jni call: func="+ func);
                  }

        	};
    		

        // Every branch, including the Unity replies, runs on the UI thread.
        unity3DActivity.runOnUiThread(r);
    }
    
    public void init(Activity activity)
    {
        // instance and the activity are set first because initSDK, the helpers and initRes below
        // all read them.
        instance = this;
        unity3DActivity = activity;
        initSDK();

        PlatformHelper.getInstance().init(activity);
        InitCos(activity);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            screenRecordService = new ScreenRecordService(unity3DActivity);
        }

        // The no-argument Handler binds to the Looper of the thread calling init, so init must run
        // on a thread that has one, and messages are handled there before being posted to the UI
        // thread.
        handler = new Handler()
        {
            public void handleMessage (Message msg)	//处理消息
            {
                try{
                    if (msg.what == MSG_FUNC_CALL)      //jni调用
                    {
                        Bundle bundle = msg.getData();
                        String func = bundle.getString(FunctionName);
                        String paramJson = bundle.getString(ParamJson);

                        onFuncCall(func, paramJson);
                    }
                }catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        // Any exception from initRes is swallowed, so fileName and fileNameConfig keep their
        // previous values, which are null on a first init.
        try {
            initRes();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Default no-op hooks from here down; onFuncCall routes each matching name to them, and a
     * subclass supplies the real behaviour.
     */
    protected void OnClickAuthMenu(){}
    
    protected void InitCos(Context context){}
    
    protected void initSDK(){}
    
    protected void RecordEvent(String paramJson){}

    protected void SaveShareImage(int type, String img, String url)
    {
    	  
    }
    
    protected void OnRoleCreat(String paramJson){}  //创角
    
    protected String getDeviceUDID()
    {
		return "";   
    }

  protected String getRechargeGroup()
  {
    return "0"; 
  }  
    
    protected void OpenSurvey(String paramJson){}
    
    protected void OnVipLevelUp(String paramJson){}
    
    protected void OnRoleLevelUp(String paramJson){}
    
    protected void OnRoleLogin(String paramJson){}  //登陆
    
    protected void OnGameLoginCorrect(String paramJson){}
    
    protected void doLogin()
    {
    	  
    }
    
    protected void doLogout()
    {
    	 
    }
    
    protected void doPay(String paramJson)
    {
    	 
    }
    
    private void ShareImage(int type, String imgPath)
    {
        String[] result = imgPath.split("&");

        if (result.length > 1) {
            SaveShareImage(type, result[0], result[1]);
        }
    }
    private void ShareMoments(String imgPath)
    {
        // Each share method passes its own fixed type number, from 1 to 7, so SaveShareImage can
        // tell the targets apart.
        ShareImage(1, imgPath);
    }
    
    private void ShareWeiChat(String imgPath)
    {
        ShareImage(2, imgPath);
    }
    
    private void ShareWeiBo(String imgPath)
    {
        ShareImage(3, imgPath);
    }
    
    private void ShareQQZone(String imgPath)
    {
        ShareImage(4, imgPath);
    }
    
    private void ShareFacebook(String imgPath)
    {
        ShareImage(5, imgPath);
    }
    
    private void ShareLine(String imgPath)
    {
        ShareImage(6, imgPath);
    }
    private void ShareInstgram(String imgPath)
    {
        ShareImage(7, imgPath);
    }
    
    protected void CosDeleteDir(String paramJson)
    {
    	 
    }
    
    protected void CosDeleteFile(String paramJson)
    {
    	 
    }
    
    protected void CosDownload(String paramJson)
    {
    	 
    }
    
    protected void CosUpload(String paramJson)
    {
    	 
    }
    
    protected void CosCreateDir(String paramJson)
    {
    	 
    }

    protected void enterUserCenter() {}

    protected void doAppBBS() {}

    protected String GetMediaID()
    {
    	return "-1";
    }

    void initRes(){

        File localVersion = unity3DActivity.getExternalFilesDir(null);
        // UnzipRes reads this file to compare the stored version with the installed one.
        localVersionPath = localVersion.getPath() +"/localVersion.txt";
        String content = getFileContentLine();
        // getFileContentLine ends every line with "&", and split drops the trailing empty piece.
        // Lines "ResData,0" and "shader" give "ResData,0&shader&", so the entries are "ResData,0"
        // and "shader". A missing or empty asset gives "", which splits to one empty entry, so
        // fileName becomes [""].
        String[] entries = content.split("&");
        fileName = new String[entries.length];
        fileNameConfig = new String[entries.length];
        for (int i=0;i<entries.length;i++)
        {
            String[] parts = entries[i].split(",");
            // "shader" or "a,b,c" (not exactly two parts) gets flag "0", so the archive is
            // extracted; only the first part is kept as the name.
            if(parts.length == 2) {
                fileName[i] = parts[0];
                fileNameConfig[i] = parts[1];
            }
            else{
                fileName[i] = parts[0];
                fileNameConfig[i] = "0";
            }
        }

    }

    /**
     *
     * 解压资源
     */
    public static void UnzipRes(){
        // getFileContent returns "" for a missing file, so a first launch never matches and
        // extraction starts.
        File file = new File(localVersionPath);
        String resVersion = getFileContent(file);
        // A stored version equal to the installed version code means this build's resources are
        // already unpacked, so success is reported at once without touching index.
        if (resVersion.equals("" + Utilities.getVersionCode(unity3DActivity)))
        {
            UnityPlayer.UnitySendMessage("AndroidHelper", "OnUnzipSucceed", fileName[0]);
        }
        else
        {
            // Each call moves one archive forward. Only the very first call, with index 0, wipes
            // the ResData and VersionData folders before extracting.
            index ++;
            if (index == 0)
            {
                File files = unity3DActivity.getExternalFilesDir(null);
                Utilities.deleteDir(files.getPath()+"/ResData");
                Utilities.deleteDir(files.getPath()+"/VersionData");
            }

            // With three archives, calls at index 0, 1 and 2 extract, and the call at index 3
            // (equal to the length) finishes. An index past the length sends nothing to Unity.
            if (index >= 0 && index <= fileName.length) {
                // An empty first name (no archive list) or isNotUse7z returning true also finishes
                // at once, but the gameResDecSuccess event is recorded only when every entry has
                // been passed.
                if (index == fileName.length || fileName[0].equals("") || instance.isNotUse7z())
                {
                    // Storing the version code is what makes the check at the top succeed on later
                    // launches.
                    Utilities.writeTxtToFile("" + Utilities.getVersionCode(unity3DActivity), localVersionPath);
                    if (index == fileName.length) {
                        instance.RecordEvent("gameResDecSuccess");
                    }
                    UnityPlayer.UnitySendMessage("AndroidHelper", "OnUnzipSucceed", fileName[0]);
                    return;
                }
                if(index == 0) {
                    instance.RecordEvent("gameResDecBegin");
                    
                }
                // Flag "1" skips the archive by recursing straight away, which advances index on
                // the same thread without extracting.
                if(fileNameConfig[index].equals("1")) {
                    UnzipRes();
                    return;
                }
                // The extraction runs on a new thread, and the closures below read the static
                // index, not a copy.
                new Thread(() -> {
                    File files = unity3DActivity.getExternalFilesDir(null);
                    // Default target is ResData/<name>/. The listed names and any name containing
                    // "deps" share ResData/common/, and "ResData" unpacks into ResData itself:
                    // "texture" goes to .../ResData/common/ and "ui" to .../ResData/ui/.
                    String path = files.getPath()+"/ResData/"+fileName[index]+"/";

                    if(fileName[index].equals("animation")||fileName[index].equals("atlas")||fileName[index].contains("deps")||fileName[index].equals("material")||fileName[index].equals("shader")||fileName[index].equals("sound")||fileName[index].equals("texture")){

                        path = files.getPath()+"/ResData/"+"common"+"/";

                    }else if(fileName[index].equals("ResData")){
                        path = files.getPath()+"/ResData"+"/";
                    }

                    try {
                        // The archive is read from the APK assets as <name>.7z.
                        Z7Extractor.extractAsset(unity3DActivity.getAssets(), fileName[index]+".7z", path, new IExtractCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onGetFileNum(int fileCount) {
                                // Progress is sent tab-separated as "index, archive count,
                                // entries": "1\t3\t120" means the second of three archives, which
                                // holds 120 entries. onProgress sends 0 as the last field.
                                UnityPlayer.UnitySendMessage("AndroidHelper", "OnUnzipProgress",
                                        index+"\t"+fileName.length + "\t" + fileCount);
                            }

                            @Override
                            public void onProgress(String name, long size) {

                                UnityPlayer.UnitySendMessage("AndroidHelper", "OnUnzipProgress",
                                        index+"\t"+fileName.length + "\t" + 0);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                    // index steps back, so the next UnzipRes call extracts
                                    // this archive again.
                                    index--;
                                    instance.RecordEvent("gameResDecError");
                                    // Nothing here calls UnzipRes after an error; extraction goes
                                    // on only if UnzipRes is called again, and then it repeats
                                    // this archive.
                                    UnityPlayer.UnitySendMessage("AndroidHelper", "OnUnzipError",
                                            String.valueOf(errorCode));

                            }

                            @Override
                            public void onSucceed() {
                                // Recursing raises index and starts the next archive, so the whole
                                // list is handled as a chain of one thread per archive.
                                UnzipRes();
                            }
                        });
                    } catch (Exception e) {
                        // An exception thrown by extractAsset itself is only printed; Unity gets
                        // no message and the chain stops.
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }
    /**
     * 根据文件的绝对路径，获取文件内容
     * @return　返回文件内容
     */
    private static String getFileContent(File file) {

        StringBuilder content = new StringBuilder();

        // Only a non-directory whose name ends in "txt" is read; anything else yields "".
        if(!file.isDirectory()) {   // 检查此路径名的文件是否是一个目录
            if (file.getName().endsWith("txt")) {   // 文件格式为txt文件
                try (InputStream instream = new FileInputStream(file)) {
                    InputStreamReader inputreader = null;
                    // UTF-8 is set explicitly on KitKat and later; older versions use the platform
                    // default charset.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        inputreader = new InputStreamReader(instream, StandardCharsets.UTF_8);
                    }else
                    {
                        inputreader = new InputStreamReader(instream);
                    }
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line;
                    //分行读取
                    while ((line=buffreader.readLine()) != null) {
                        content.append(line);
                    }
                }
                catch (FileNotFoundException e){
                    Log.d(TAG, "The File doesn't not exist.");
                }    // 打印一条日志，记录出错原因。
                catch (IOException e){
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return content.toString();
    }

    private String getFileContentLine() {
        StringBuilder content = new StringBuilder();

        // A missing asset or a read error is only logged, and the method returns whatever was read
        // so far, possibly "".
        try (InputStream is = unity3DActivity.getAssets().open("u7zRes.txt")) {  //打开文件
            InputStreamReader isr = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            }else
            {
                isr = new InputStreamReader(is);             //读取
            }

            BufferedReader br = new BufferedReader(isr);
            String line = "";
            while ((line=br.readLine()) != null) {
                content.append(line);
                // Every line, including the last, gets a trailing "&", which initRes splits on.
                content.append("&");
            }
        }
        catch (FileNotFoundException e){
            Log.d(TAG, "The File doesn't not exist.");
        }    // 打印一条日志，记录出错原因。
        catch (IOException e){
            Log.d(TAG, e.getMessage());
        }

        return content.toString();
    }

    protected boolean isNotUse7z(){
        // A "zx_type" string resource equal to 1 makes UnzipRes skip extraction; a value that is
        // not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(ResUtilities.GetResStringByName(unity3DActivity, "zx_type")) == 1 ;
    }

    public static void GameUpdateAssetError(String ip, String code, String message) {
        // Both error reports only write to the log; nothing is sent back to Unity.
        Log.e(TAG, "GameUpdateAssetError : " + message);

    }

    public static void OnGameLoginError(String ip, String code, String message) {
        Log.e(TAG, "OnGameLoginError ip: " + ip + " ; code:" + code + ";message" + message);
    }

    protected String bindCellphoneIfNeed()
    {
        return "";

    }

}
