/*
 * Robolectric tests that drive MyActivity the way the Unity game would and check what it reports
 * back through the UnityPlayer stub, which logs each message under the tag "Unity" as
 * "object.method: message". Each test builds a fresh activity, calls one of its methods, and then
 * either reads the shadowed intents, toasts and receivers or replays activity results. The
 * download test starts a local HttpServer that serves a random 300000-byte "game", so the resume,
 * full-replace and already-downloaded paths can be checked byte for byte. The sent and awaitSent
 * helpers search the Unity log, so ShadowLog is cleared before a step that expects a message that
 * was already sent.
 */
package com.norrolin.sdkTools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.norrolin.sdkTools.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * JUnit creates a new test instance for every test method, so every test gets its own
     * application and its own activity, already taken through create, start and resume by setup().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

    /**
     * This is an exact-match search of every message logged under the "Unity" tag so far. It keeps
     * matching until ShadowLog is cleared.
     */
    private static boolean sent(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the download thread and the main looper run until the game is sent this message. */
    private static void awaitSent(String message) throws InterruptedException {
        // This polls for up to 200 × 50 ms, about ten seconds. Each pass idles the main looper so
        // that posted callbacks run while the download thread keeps working.
        for (int i = 0; i < 200 && !sent(message); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(message, sent(message));
    }

    @Test
    public void launchRegistersForWeChatRefreshAndFindsNoWeChat() {
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The flag stays true once any registered receiver's filter has the refresh action.
            registered |= wrapper.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        }
        assertTrue(registered);
        // No WeChat package is installed in the Robolectric package manager, so this check must
        // report false.
        assertFalse(activity.IsWechatInstalled());
    }

    @Test
    public void payResultIsToastedAndSentToTheRequestingGameObject() {
        // The last two arguments are the game object and method that must receive the result,
        // which is "Shop.OnPay" in the message checked below.
        activity.WeChatPayReq("wx1", "1900000109", "wx2014", "Sign=WXPay", "nonce", "1412000000", "sign", "Shop", "OnPay");
        // Each row pairs a PayResp error code with the toast text that is expected for it.
        String[][] cases = {{"0", "微信支付成功"}, {"-2", "用户取消支付"}, {"-1", "支付失败，其他异常情形"}};
        for (String[] c : cases) {
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(c[0]);
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
            args.bundle = bundle;
            args.content = "weixin://pay";
            MMessageActV2.send(app, args);
            // The activity that MMessageActV2.send started is taken as the reply, and the test
            // adds the token extra before giving it to the entry activity.
            Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
            // This fails if the manifest does not route the intent to WXPayEntryActivity.
            assertNotNull(app.getPackageManager().resolveActivity(answer, 0));

            WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
            assertTrue(c[1], ShadowToast.showedToast(c[1]));
            assertTrue(sent("Shop.OnPay: 支付回调：" + c[0]));
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void downloadGameAsksForInstallPermissionThenResumesAndInstalls() throws Exception {
        byte[] game = new byte[300000];
        new Random(1).nextBytes(game);
        List<String> ranges = new ArrayList<>();
        // The flag is a one-element array so the handler lambda can read a value that the test
        // changes later.
        boolean[] ignoresRange = {false};
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // A header of "bytes=1000-" loses its non-digits and gives from = 1000, so the reply
            // is the last 299000 bytes with status 206.
            int from = ignoresRange[0] ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(ignoresRange[0] ? 200 : 206, game.length - from);
            exchange.getResponseBody().write(game, from, game.length - from);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Path tmp = new File(download, "game.apk.tmp").toPath();
        Path apk = new File(download, "game.apk").toPath();
        // A 1000-byte partial file is planted so the download should resume from byte 1000.
        Files.write(tmp, Arrays.copyOf(game, 1000));

        activity.DownloadGame(url, "game.apk");
        // Install permission has not been granted yet, so the download first opens the
        // unknown-sources settings page for the app with request code 1.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.norvanex.yunjihetu_student", settings.intent.getDataString());
        assertEquals(1, settings.requestCode);

        // back from the settings page without the permission: the download fails, the page is not reopened
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(sent("AndroidSDKListener.DownloadGameCallback: -1"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        awaitSent("AndroidSDKListener.InstallApkCallback: 0");
        // Exactly one request must have been made, and it must resume after the 1000 bytes already
        // present.
        assertEquals(Arrays.asList("bytes=1000-"), ranges);
        assertArrayEquals(game, Files.readAllBytes(apk));
        assertTrue(sent("AndroidSDKListener.DownloadGameProgressValueChangeCallback: 100"));

        // a server that ignores the range sends the whole game: it replaces the partial .tmp
        Files.delete(apk);
        Files.write(tmp, Arrays.copyOf(game, 1000));
        // When the range is ignored, the server answers 200 with the whole file. The result must
        // equal the game and not be the partial file with the full file appended.
        ignoresRange[0] = true;
        // The earlier install callback is still in the log and would satisfy awaitSent at once.
        ShadowLog.clear();
        activity.DownloadGame(url, "game.apk");
        awaitSent("AndroidSDKListener.InstallApkCallback: 0");
        // After this stop no download can succeed, so the next call can only pass by installing
        // the existing file.
        server.stop(0);
        assertArrayEquals(game, Files.readAllBytes(apk));

        // a game already downloaded is installed at once, without the server
        ShadowLog.clear();
        activity.DownloadGame(url, "game.apk");
        awaitSent("AndroidSDKListener.InstallApkCallback: 0");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed to the installer through the file provider's content URI, not a file
        // path.
        assertEquals("content://com.norvanex.yunjihetu_student.fileProvider/download/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadGameAnswersMinusOneWithoutStorageOrServer() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // External storage is not mounted yet, so this call is expected to fail.
        activity.DownloadGame("http://127.0.0.1:1/game.apk", "game.apk");
        awaitSent("AndroidSDKListener.DownloadGameCallback: -1");

        ShadowLog.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is now mounted, but the test starts no server at this address, so the attempt
        // still answers -1. The log line confirms that the mounted check passed.
        activity.DownloadGame("http://127.0.0.1:1/game.apk", "game.apk");
        awaitSent("AndroidSDKListener.DownloadGameCallback: -1");
        assertTrue(sent("AndroidSDKListener.log: Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) true"));
    }

    @Test
    public void oldPackageIsFoundAndUninstalled() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.old.game";
        shadowOf(app.getPackageManager()).installPackage(old);
        // The check is true only for a package that is installed.
        assertTrue(activity.IsoldApkAvilible("com.old.game"));
        assertFalse(activity.IsoldApkAvilible("com.other.game"));

        // DelectApk is called by reflection with access checks turned off.
        Method delectApk = MyActivity.class.getDeclaredMethod("DelectApk", String.class);
        delectApk.setAccessible(true);
        delectApk.invoke(activity, "com.old.game");
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.intent.action.DELETE", uninstall.intent.getAction());
        assertEquals("package:com.old.game", uninstall.intent.getDataString());
        // Uninstall uses request code 2, and replaying RESULT_OK must make the activity report
        // back to the game.
        assertEquals(2, uninstall.requestCode);
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        assertTrue(sent("AndroidSDKListener.DelectApkCallBack: 2"));
    }
}
