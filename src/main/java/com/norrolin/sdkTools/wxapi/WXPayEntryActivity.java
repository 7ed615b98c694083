/*
 * Receives the result of a WeChat payment started by MyActivity.WeChatPayReq. WeChat starts this
 * activity with an intent, handleIntent parses it and calls onResp. onResp shows toasts for the
 * outcome, sends the error code to the Unity object and method held in the static GameObjectName
 * and CallBackFuncName, then finishes.
 */
package com.norrolin.sdkTools.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";


    /**
     * Set by MyActivity.WeChatPayReq before the request is sent, and read in onResp as the
     * UnitySendMessage target.
     */
    public static String GameObjectName;
    public static String CallBackFuncName;
	private IWXAPI api;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent keeps getIntent in step with the intent being handled when an existing
		// instance is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

        showText("onPayFinish, errCode = " + resp.errCode);
		// Any code other than success or user cancel gets this toast, so a failed payment response
		// shows two toasts.
		if(resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL)
		{
			showToast(this,"微信支付失败, errCode："+resp.errCode);
		}
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if(resp.errCode == BaseResp.ErrCode.ERR_OK)
            {
				showToast(this,"微信支付成功");
            }
            else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
            {
				showToast(this,"用户取消支付");
            }
           else
			{
				showToast(this,"支付失败，其他异常情形");
			}
        }

		showToast(this,GameObjectName+","+CallBackFuncName);
		// Unity receives a text message with the raw errCode appended, whatever the outcome.
		UnityPlayer.UnitySendMessage(GameObjectName, CallBackFuncName, ("支付回调："+resp.errCode));
		finish();

	}

    public static void showText(String txt)
    {
        Log.d(TAG, txt);
    }

	private void showToast(Context context, String info)
	{
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		Log.d(TAG, info);
	}

}
