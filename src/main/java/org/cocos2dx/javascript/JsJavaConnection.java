/*
 * Two-way bridge between the script layer and Java: excute receives an action name and message
 * from script, logs them and routes known action names to PayCenter or PayHelper, passing anything
 * unmatched to PayHelper.payAction. The callJsMethod variants go the other way, building a call to
 * an acgbridge function with the parameter in double quotes and evaluating it on the GL thread
 * through the Cocos2dx bridge.
 */
package org.cocos2dx.javascript;

import org.telrozo.pay.PayCenter;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JsJavaConnection {

	private static final String ACTION_LOG = "log";
	private static final String ACTION_SHOWSOCIAL = "showsocial";
	private static final String ACTION_REQUEST_MORE_GAME = "requestMoreGame";
	private static final String ACTION_REQUEST_EXIT_GAME = "requestExitGame";
	private static final String ACTION_REQUEST_SERVICE_STATEMENT = "requestServiceStatement";
	private static final String ACTION_REQUEST_UMENG_EVENT = "requestUmengEvent";
	private static final String ACTION_REQUEST_CHANNEL = "requestChannel";
	private static final String ACTION_REQUEST_CHARGEITEM = "requestChargeItem";
	private static final String ACTION_REQUEST_EXIT_SDK = "requestExitSDK";

	/**
	 * Matching is exact and case-sensitive through equals on the constants, so a null action fails
	 * every test and reaches payAction; only requestUmengEvent forwards msg, while the other named
	 * actions just log it.
	 */
	public static void excute(String action, String msg) {
		LogACG.i("action:" + action + " , msg:" + msg);
		if (ACTION_LOG.equals(action)) {
			LogACG.w("print js log:" + msg);
		} else{
			if (ACTION_SHOWSOCIAL.equals(action)) {
				LogACG.w("showsocial:"+ msg);
				PayCenter.getInstance().showSocialDialog();
			}else if(ACTION_REQUEST_CHARGEITEM.equals(action)){
				LogACG.w("requestChargeItem:"+ msg);
				PayHelper.notifyChargeItem();
			}else if(ACTION_REQUEST_CHANNEL.equals(action)){
				LogACG.w("requestChannel:"+ msg);
				PayHelper.notifyChannel();
			}else if(ACTION_REQUEST_UMENG_EVENT.equals(action)){
				LogACG.w("requestUmengEvent:"+ msg);
				PayHelper.requestUmengEvent(msg);
			}else if(ACTION_REQUEST_EXIT_SDK.equals(action)){
				LogACG.w("requestExitSDK:"+ msg);
				PayHelper.requestExitSDK();
			}else if(ACTION_REQUEST_EXIT_GAME.equals(action)){
				LogACG.w("requestExitGame:"+ msg);
				PayHelper.requestExitGame();
			}else if(ACTION_REQUEST_MORE_GAME.equals(action)){
				LogACG.w("requestMoreGame:"+ msg);
				PayHelper.requestMoreGame();
			}  else if(ACTION_REQUEST_SERVICE_STATEMENT.equals(action)){
				LogACG.w("requestServiceStatement:"+ msg);
				PayHelper.requestServiceStatement();
			}
			else {
				// Every action not named above reaches here with its msg unchanged.
				PayHelper.payAction(action, msg);
			}
		}
	}

	public static void callJsMethod(final String param) {
		// The script call is queued through AppActivity.runOnGLThreadJs rather than run on the
		// calling thread; for param abc the evaluated text is acgbridge.actionFromJava("abc").
		AppActivity.runOnGLThreadJs(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append("acgbridge.actionFromJava(");
				sb.append("\"");
				sb.append(param);
				sb.append("\")");
				Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
			}
		});
	}

	public static void callJsMethodNotifyChargeItem(final String param) {
		LogACG.w("callJsMethodNotifyChargeItem("+ param+ ")");
		AppActivity.runOnGLThreadJs(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append("acgbridge.notifyChargeItem(");
				sb.append("\"");
				sb.append(param);
				sb.append("\")");
				Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
			}
		});
	}

	public static void callJsMethodNotifyChannel(final String param) {
		LogACG.w("callJsMethodNotifyChannel("+ param+ ")");
		AppActivity.runOnGLThreadJs(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				sb.append("acgbridge.notifyChannel(");
				sb.append("\"");
				sb.append(param);
				sb.append("\")");
				Cocos2dxJavascriptJavaBridge.evalString(sb.toString());
			}
		});
	}
}
