/*
 * Hosts the Unity player and gives Unity script Java methods for WeChat payment, APK download and
 * install, uninstall prompts and installed-package checks. onCreate registers the WeChat API, and
 * a broadcast receiver registers it again whenever WeChat sends its refresh action. WeChatPayReq
 * stores the Unity callback target in static fields of WXPayEntryActivity before it sends the
 * request. DownloadGame makes sure installs from unknown sources are allowed, then RunDownloadGame
 * creates a Handler and starts a worker thread that downloads into a .tmp file, renames it and
 * asks the handler to run InstallApk. Progress and results reach Unity through UnitySendMessage to
 * the "AndroidSDKListener" object.
 */
package com.norrolin.sdkTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import com.norrolin.sdkTools.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MyActivity extends UnityPlayerActivity {

    /**
     * One PayReq instance is reused, and each WeChatPayReq call overwrites all of its fields.
     */
    private PayReq req = new PayReq();
    private IWXAPI wxAPI;
    /**
     * Kept in a field so that onDestroy unregisters the same receiver instance that regToWx
     * registered.
     */
    private BroadcastReceiver wxRefreshReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wxAPI stays null until this runs, so IsWechatInstalled and WeChatPayReq depend on it.
        regToWx();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wxRefreshReceiver);
        super.onDestroy();
    }

    private void regToWx() {
        wxAPI = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
        wxAPI.registerApp("YOUR_WECHAT_APP_ID");

        // The receiver registers the app id again each time the WeChat refresh action is
        // broadcast.
        registerReceiver(wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxAPI.registerApp("YOUR_WECHAT_APP_ID");
            }
        },new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    public boolean IsWechatInstalled() {
        return wxAPI.isWXAppInstalled();
    }

    /**
     * The fields are copied into the shared request, and sendReq hands it to WeChat. The result
     * arrives later in WXPayEntryActivity.onResp, which reads the two static names set here to
     * route its UnitySendMessage back to the caller's object and method.
     */
    public void WeChatPayReq(String appid, String partnerId, String prepayId, String packageValue,String nonceStr, String timeStamp, String sign, String goName, String callback) {
        WXPayEntryActivity.GameObjectName = goName;
        WXPayEntryActivity.CallBackFuncName = callback;
        req.appId = appid;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;

        wxAPI.sendReq(req);
    }

    /**
     * State shared by DownloadGame, the worker thread, the handler and InstallApk. m_url and
     * m_saveName are kept so that onActivityResult can restart the download after the permission
     * screen.
     */
    private String m_url;
    private String m_saveName;
    private String m_savePath;
    /**
     * Whole percent from 0 to 100, written by the worker thread and read by the handler when a
     * DOWNLOAD message arrives.
     */
    private int m_progress;
    private Handler m_downloadHandler;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    public void DownloadGame(String url,String saveName){
        m_url = url;
        m_saveName = saveName;
        // From Android 8 (O), installing an APK needs this app's permission to install unknown
        // apps, so it is checked before downloading. Earlier versions go straight to the download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
            boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
            UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "hasInstallPermission" + hasInstallPermission);
            if (!hasInstallPermission) {
                UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "hasInstallPermission==false");
                //ACTION_MANAGE_UNKNOWN_APP_SOURCES 跳转后需要手动开启允许安装未知应用；设此页面目的就是让用户开启安装权限
                Uri packageURI = Uri.parse("package:com.norvanex.yunjihetu_student");
                // Request code 1 is matched in onActivityResult, which checks the permission again
                // and either calls DownloadGame again or reports -1.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(intent, 1);
            } else {
                UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "hasInstallPermission==true");
                // The Handler that RunDownloadGame builds with the no-argument constructor binds
                // to the current thread's Looper, so it is created on the UI thread to make
                // handleMessage run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RunDownloadGame();
                    }
                });
            }
        }else{
            UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "runOnUiThread");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RunDownloadGame();
                }
            });
        }
    }

    private void RunDownloadGame() {
        // Runs on the UI thread: DOWNLOAD forwards the current m_progress to Unity as text, and
        // DOWNLOAD_FINISH starts InstallApk.
        m_downloadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    //正在下载
                    case DOWNLOAD:
                        UnityPlayer.UnitySendMessage("AndroidSDKListener", "DownloadGameProgressValueChangeCallback", String.valueOf(m_progress));
                        break;
                    //下载完成
                    case DOWNLOAD_FINISH:
                        InstallApk();
                    default:
                        break;
                }
            }
        };
        UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "downloadApkThread().start");
        // Network and file work run on this worker thread, and results return through
        // m_downloadHandler.
        new downloadApkThread().start();
    }
    private class downloadApkThread extends Thread {
        public void run() {
            try {
                //判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) true");
                    //获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    m_savePath = sdpath + "Download";
                    File file = new File(m_savePath);
                    //判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(m_savePath, m_saveName);
                    // A final file that already exists counts as complete and goes straight to
                    // install. Partial data only ever lives in the .tmp file, which is renamed
                    // once the stream ends.
                    if(apkFile.exists())
                    {
                        m_downloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                        return;
                    }

                    File tmp = new File(m_savePath, m_saveName + ".tmp");
                    // The size of an existing .tmp file becomes the resume offset. File.length
                    // gives 0 when the file does not exist, so a first download starts at 0.
                    int downloaded = (int)tmp.length();
                    URL url = new URL(m_url);
                    //创建连接，从已下载的长度处续传
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Asks only for the bytes after the offset. For example, 40960 bytes already
                    // on disk sends "bytes=40960-".
                    conn.setRequestProperty("range", "bytes=" + downloaded + "-");
                    conn.connect();
                    //服务器不支持续传时返回整个文件，从头写
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        downloaded = 0;
                    }
                    // getContentLength covers only this response, so the bytes already on disk are
                    // added to it. For example, 40960 on disk plus 59040 remaining gives a total
                    // of 100000.
                    int total = conn.getContentLength()+downloaded;
                    InputStream is = conn.getInputStream();
                    // Appends only when resuming; otherwise any old .tmp content is truncated.
                    FileOutputStream fos = new FileOutputStream(tmp, downloaded > 0);

                    int count = downloaded;
                    //缓存
                    byte buf[] = new byte[1024];
                    m_progress =0;
                    // Sends an initial 0 so Unity sees progress before the first read.
                    m_downloadHandler.sendEmptyMessage(DOWNLOAD);
                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // Percent of the total: for example, count 50000 of 100000 gives 50. A
                        // message goes out only when the whole percent rises, so at most about one
                        // per percent rather than one per 1024-byte read.
                        int progress = (int) (((float) count / total) * 100);
                        if (progress > m_progress) {
                            //将下载进度赋值给全局变量m_progress
                            m_progress = progress;
                            //向消息队列添加消息
                            m_downloadHandler.sendEmptyMessage(DOWNLOAD);
                        }
                        //下载完了
                        if (numread <= 0) {
                            // read returns -1 at end of stream. Both streams are closed before the
                            // rename so the final file is complete, and then DOWNLOAD_FINISH
                            // triggers the install.
                            fos.close(); //关闭文件输出流
                            is.close();  //关闭输入流
                            tmp.renameTo(apkFile);
                            //下载完成
                            m_downloadHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }    //写入文件
                        fos.write(buf, 0, numread);
                    } while (true);
                } else {
                    UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) false");
                    // "-1" on DownloadGameCallback tells Unity the download failed; the exception
                    // path below sends the same code.
                    UnityPlayer.UnitySendMessage("AndroidSDKListener", "DownloadGameCallback", "-1");
                }
            } catch (Exception e) {
                UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", e.toString());
                e.printStackTrace();
                UnityPlayer.UnitySendMessage("AndroidSDKListener", "DownloadGameCallback", "-1");
            }
        }
    }

    /**
     * Returns quietly if the final file is missing. Otherwise it opens the system installer
     * through ACTION_VIEW with the APK MIME type and reports "0" to Unity as soon as the installer
     * is started, before the user acts.
     */
    public void InstallApk(){
        File apkFile = new File(m_savePath, m_saveName);
        if (!apkFile.exists()) {
            return;
        }

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is set because the installer is started from the base context, not from the
        // activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
            //7.0以上的安装
            Uri contentUri = FileProvider.getUriForFile(this.getBaseContext(),"com.norvanex.yunjihetu_student.fileProvider", apkFile);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }else{
            installIntent.setDataAndType(Uri.parse("file://" + apkFile.toString()),"application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.getBaseContext().startActivity(installIntent);
        UnityPlayer.UnitySendMessage("AndroidSDKListener", "InstallApkCallback", "0");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "requestCode:"+requestCode);
        UnityPlayer.UnitySendMessage("AndroidSDKListener", "log", "resultCode:"+resultCode);
        // resultCode is not used for request code 1; the permission is queried again directly
        // instead.
        if (requestCode == 1) {
            if (getPackageManager().canRequestPackageInstalls()) {
                DownloadGame(m_url, m_saveName);
            } else {
                UnityPlayer.UnitySendMessage("AndroidSDKListener", "DownloadGameCallback", "-1");
            }
        }
        // Request code 2 comes from DelectApk. Unity gets "2" whether or not the package was
        // removed.
        if (requestCode == 2) {
            UnityPlayer.UnitySendMessage("AndroidSDKListener", "DelectApkCallBack", "2");
        }
    }
    /**
     * Opens the system uninstall screen for the given package, and its result comes back through
     * onActivityResult with code 2.
     */
    private void DelectApk(String packageName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        startActivityForResult(intent, 2);
    }

    /**
     * Scans the installed packages, fetched with flags 0, in order. It returns true on the first
     * exact name match and false when nothing matches or the list is null.
     */
    public boolean IsoldApkAvilible(String packageName) {
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                PackageInfo info = infos.get(i);
                if (packageName.equals(info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
