/*
 * Static bridge between the game's JavaScript layer and native Android SDKs. Payment requests go
 * unchanged to the PayCenter singleton, analytics calls go to MobclickAgent, and exit or
 * more-games flows go through the SmsPayFactory singleton, all using AppActivity.app as context.
 * In the other direction, notifyChannel and notifyChargeItem build JSON bundles (a set of channel
 * feature flags and a catalog of purchasable items), URL-encode them and hand them to
 * JsJavaConnection, while callback returns results as one joined string. The class keeps no
 * instance state, and AppActivity.app must be set before any method that touches it is called.
 */
package org.cocos2dx.javascript;

import welteVan.billingDemo.SmsPayFactory;

import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.telrozo.pay.PayCenter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayHelper {

	public static final String RESULT_OK = "1";      		// 支付成功
	public static final String RESULT_FAIL = "-1";   		// 支付失败
	public static final String RESULT_CANCEL = "2";  		// 取消支付

	public static boolean CHANNEL_MEG_SOUND = true;			// 短信是否有声音

	public static final String CHANNEL = "RY_GMUEum";

	/** 支付请求转发 **/
	public static void payAction(String action, String msg) {
		// Logs the request, then forwards action and msg untouched; this class does no parsing, so
		// msg must already be in whatever form PayCenter expects.
		LogACG.i("action : " + action + " ,msg = " + msg);
		PayCenter.getInstance().pay(action, msg);
	}

	/** 请求 UMeng 事件 **/
	public static void requestUmengEvent(String what) {
		// The event id in what is recorded against the running activity; nothing is returned or
		// checked here.
		MobclickAgent.onEvent(AppActivity.app, what);
	}

	/** 请求 友盟离开 **/
	public static void requestExitSDK() {
		// Lets the analytics SDK close out its session before the process ends, so it should run
		// before any forced process kill.
		MobclickAgent.onKillProcess(AppActivity.app);
	}

	/** 请求 退出游戏 **/
	public static void requestExitGame() {
		// Posted to the UI thread so the exit prompt runs there whatever thread called this
		// method; the method itself returns before the user answers.
		AppActivity.app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SmsPayFactory.getInstance().exitGame(AppActivity.app, new SmsPayFactory.SmsExitGameListener() {
					@Override
					public void onExitGameConfirmExit() {
						// Confirming closes the activity; the process is not killed here.
						AppActivity.app.finish();
					}
					// Cancelling does nothing, so the game simply keeps running.
					@Override
					public void onExitGameCancelExit() {

					}
				});
			}
		});
	}
	/** 请求 更多游戏 **/
	public static void requestMoreGame() {
		// Unlike requestExitGame, this runs on the caller's thread with no runOnUiThread wrapper.
		SmsPayFactory.getInstance().viewMoreGames(AppActivity.app);
	}
	/** 请求 客服声明 **/
	public static void requestServiceStatement() {
		// Shows a fixed title and statement text built from literal strings; no channel flag is
		// checked here, so the JavaScript side decides whether to call it.
		AppActivity.showAlertDialog("客服声明", 
				"本游戏的版权归"+
				" 示例互动娱乐工作室所有，" +
				"游戏中的文字、图片等内容均为游戏版权所有者的" +
				"个人态度或立场，炫彩公司对此不承担任何法律责任。");
	}
	/** 通知渠道 **/
	public static void notifyChannel() {
		// Stays empty if CHANNEL matches no branch, in which case an empty string is encoded and
		// still sent.
		String bundle = "";
		// CHANNEL is final and set to RY_GMUEum, so only the last branch runs at present; changing
		// that constant is what selects a different builder.
		if(CHANNEL.equals("RY_E3")){
			bundle = buildE3ChannelBundle();
		} else if(CHANNEL.equals("RY_GMUE")){
			bundle = buildGMUEChannelBundle();
		}else if(CHANNEL.equals("RY_U")){
			bundle = buildUChannelBundle();
		}else if(CHANNEL.equals("RY_GMUEum")){
			bundle = buildGMUEumChannelBundle();
		} 
		LogACG.w("bundle:"+bundle);
		try {
			// Encoding keeps the JSON intact through the bridge, e.g. {"CHANNEL":"Ry"} becomes
			// %7B%22CHANNEL%22%3A%22Ry%22%7D. UTF-8 is a charset every Java runtime must support,
			// so the catch should not fire.
			JsJavaConnection.callJsMethodNotifyChannel(URLEncoder.encode(bundle,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Flag set with every CUSTOM_ feature on, including the service statement, and both INTERCEPT_
	 * flags off; only CUSTOM_SOUND varies between calls.
	 */
	public static String buildE3ChannelBundle(){
		 JSONObject jsonObject = new JSONObject();
		 try {
				jsonObject.put("CHANNEL", "Ry");
				jsonObject.put("CUSTOM_UMENG_EVENT", true);			//友盟事件统计
				jsonObject.put("CUSTOM_CHARGE", false);					//渠道自定义充值
				// Read from the SDK at the moment the bundle is built, so a later change to the
				// music setting is only seen on the next notifyChannel.
				jsonObject.put("CUSTOM_SOUND", SmsPayFactory.getInstance().isMusicEnabled());				//渠道自定义声音
				jsonObject.put("CUSTOM_EXIT_SDK", true);
				jsonObject.put("CUSTOM_EXIT_GAME", true);
				jsonObject.put("CUSTOM_EXIT_GAME_DISPLAY", true);
				jsonObject.put("CUSTOM_MORE_GAME", true);					//更多游戏
				jsonObject.put("CUSTOM_MORE_GAME_DISPLAY", true);
				jsonObject.put("CUSTOM_SERVICE_STATEMENT", true);			//客服声明
				jsonObject.put("INTERCEPT_SOCIAL", false);					//拦截社交
				jsonObject.put("INTERCEPT_CHARGE", false);					//拦截充值
		} catch (JSONException e) {
			// JSONObject.put with literal keys and booleans should not throw; if it did, the
			// object would be returned holding only the keys added before the failure.
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	/**
	 * Same flags as the E3 builder except CUSTOM_SERVICE_STATEMENT, which is false here.
	 */
	public static String buildGMUEChannelBundle(){
		 JSONObject jsonObject = new JSONObject();
		 try {
			 	jsonObject.put("CHANNEL", "Ry");
				jsonObject.put("CUSTOM_UMENG_EVENT", true);			//友盟事件统计
				jsonObject.put("CUSTOM_CHARGE", false);					//渠道自定义充值
				jsonObject.put("CUSTOM_SOUND", SmsPayFactory.getInstance().isMusicEnabled());				//渠道自定义声音
				jsonObject.put("CUSTOM_EXIT_SDK", true);
				jsonObject.put("CUSTOM_EXIT_GAME", true);
				jsonObject.put("CUSTOM_EXIT_GAME_DISPLAY", true);
				jsonObject.put("CUSTOM_MORE_GAME", true);					//更多游戏
				jsonObject.put("CUSTOM_MORE_GAME_DISPLAY", true);
				jsonObject.put("CUSTOM_SERVICE_STATEMENT", false);			//客服声明
				jsonObject.put("INTERCEPT_SOCIAL", false);					//拦截社交
				jsonObject.put("INTERCEPT_CHARGE", false);					//拦截充值
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	/**
	 * Differs from the GMUE builder by also turning off CUSTOM_MORE_GAME and
	 * CUSTOM_MORE_GAME_DISPLAY.
	 */
	public static String buildUChannelBundle(){
		 JSONObject jsonObject = new JSONObject();
		 try {
			 	jsonObject.put("CHANNEL", "Ry");
				jsonObject.put("CUSTOM_UMENG_EVENT", true);				//友盟事件统计
				jsonObject.put("CUSTOM_CHARGE", false);					//渠道自定义充值
				jsonObject.put("CUSTOM_SOUND", SmsPayFactory.getInstance().isMusicEnabled());				//渠道自定义声音
				jsonObject.put("CUSTOM_EXIT_SDK", true);
				jsonObject.put("CUSTOM_EXIT_GAME", true);
				jsonObject.put("CUSTOM_EXIT_GAME_DISPLAY", true);
				jsonObject.put("CUSTOM_MORE_GAME", false);					//更多游戏
				jsonObject.put("CUSTOM_MORE_GAME_DISPLAY", false);
				jsonObject.put("CUSTOM_SERVICE_STATEMENT", false);		//客服声明
				jsonObject.put("INTERCEPT_SOCIAL", false);					//拦截社交
				jsonObject.put("INTERCEPT_CHARGE", false);					//拦截充值
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	/**
	 * Produces exactly the same flags as buildUChannelBundle; this is the builder that
	 * notifyChannel reaches with the current CHANNEL value.
	 */
	public static String buildGMUEumChannelBundle(){
		 JSONObject jsonObject = new JSONObject();
		 try {
			 	jsonObject.put("CHANNEL", "Ry");
				jsonObject.put("CUSTOM_UMENG_EVENT", true);				//友盟事件统计
				jsonObject.put("CUSTOM_CHARGE", false);					//渠道自定义充值
				jsonObject.put("CUSTOM_SOUND", SmsPayFactory.getInstance().isMusicEnabled());				//渠道自定义声音
				jsonObject.put("CUSTOM_EXIT_SDK", true);
				jsonObject.put("CUSTOM_EXIT_GAME", true);
				jsonObject.put("CUSTOM_EXIT_GAME_DISPLAY", true);
				jsonObject.put("CUSTOM_MORE_GAME", false);					//更多游戏
				jsonObject.put("CUSTOM_MORE_GAME_DISPLAY", false);
				jsonObject.put("CUSTOM_SERVICE_STATEMENT", false);		//客服声明
				jsonObject.put("INTERCEPT_SOCIAL", false);					//拦截社交
				jsonObject.put("INTERCEPT_CHARGE", false);					//拦截充值
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
	//=========================================CALLBACK=========================================

	/** 将回调包装返回给js **/
	public static void callback(String what, String data) {
		// Joins the two values with quote, comma, quote and no escaping: what "pay" and data "1"
		// give pay","1. A quote inside either value would land in the string as is.
		String param = what + "\",\"" + data;
		LogACG.w("param:"+param);
		JsJavaConnection.callJsMethod(param);
	}

	// ////////////////////////////充值接口支持////////////////////////////////////////////
	/** 通知计费点 **/
	public static void notifyChargeItem() {
		// Same path as notifyChannel: build the JSON text, log it, URL-encode it and pass it to a
		// JsJavaConnection method.
		String bundle = buildChargeBundle();
		LogACG.w("bundle:"+bundle);
		try {
			JsJavaConnection.callJsMethodNotifyChargeItem(URLEncoder.encode(bundle,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	 /**
	  * Builds {"ChargeItem":[...]} with 11 items in a fixed order: three coin packs, then frozen,
	  * double-coin and padma props, then prop, first, limit and plain gift packs, and last the
	  * emergency pack. Array position is the only ordering the receiver gets.
	  */
	 public static String buildChargeBundle(){
		 JSONObject bundle = new JSONObject();
		 JSONArray chargeItemArray = new JSONArray();
		 
		 
		 chargeItemArray.put(buildCoinItem_1());
		 chargeItemArray.put(buildCoinItem_2());
		 chargeItemArray.put(buildCoinItem_3());
		 
		 chargeItemArray.put(buildFrozenItem());
		 chargeItemArray.put(buildDoubleCoinItem());
		 chargeItemArray.put(buildPadmaItem());
		 
		 chargeItemArray.put(buildPropGiftItem());
		 chargeItemArray.put(buildFirstGiftItem());
		 chargeItemArray.put(buildLimitGiftItem());
		 chargeItemArray.put(buildGiftItem());
		 
		 chargeItemArray.put(buildEmergencyItem());
		 
		 try {
			 // If this put failed, the returned text would be {} with no ChargeItem key at all.
			 bundle.put("ChargeItem", chargeItemArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		 return bundle.toString();
	 }
	 /**
	  * Every item builder fills the same 14 keys: display strings (tag, ID, title, image,
	  * introduction, content, success and fail tips) and numbers (give count, coins, frozen,
	  * double-coin and padma counts, and chargeMoney). chargeTag and chargeID are distinct across
	  * all 11 items.
	  */
	 public static JSONObject buildCoinItem_1(){
		 JSONObject coinItem = new JSONObject();
		 try {
			coinItem.put("chargeTag", "Coin_1");
			coinItem.put("chargeID", "Charge_Coin_001");
			coinItem.put("chargeTitle", "金币充值");
			// An empty image name; prop and gift items name a png file here instead.
			coinItem.put("chargeImg", "");
			coinItem.put("chargeIntroduce", "金币充值");
			coinItem.put("chargeContent", "您选择了6500金币是否购买:\n\n仅需6元。点击购买按钮产生\n扣费，信息费由合作方代收，\n客服热线：0000-00000000。");
			coinItem.put("chargeSuccessTip", "恭喜您，成功购买了8000金币，\n请继续战斗吧~ Fighting~");
			coinItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			// The three coin packs scale together: 8000 coins with 800 given for 8, 16500 with
			// 1500 for 15, and 24000 with 2000 for 20. Props stay at 0 for every coin pack.
			coinItem.put("chargeGiveNum", 800);
			coinItem.put("chargeCoinNum", 8000);
			coinItem.put("chargeFrozenNum", 0);
			coinItem.put("chargeDoubleCoinNum", 0);
			coinItem.put("chargePadmaNum", 0);
			coinItem.put("chargeMoney", 8);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return coinItem;
	 }
	 /**
	  * Same layout as buildCoinItem_1; only the tag, ID, success tip and numbers change.
	  */
	 public static JSONObject buildCoinItem_2(){
		 JSONObject coinItem = new JSONObject();
		 try {
			coinItem.put("chargeTag", "Coin_2");
			coinItem.put("chargeID", "Charge_Coin_002");
			coinItem.put("chargeTitle", "金币充值");
			coinItem.put("chargeImg", "");
			coinItem.put("chargeIntroduce", "金币充值");
			coinItem.put("chargeContent", "您选择了6500金币是否购买:\n\n仅需6元。点击购买按钮产生\n扣费，信息费由合作方代收，\n客服热线：0000-00000000。");
			coinItem.put("chargeSuccessTip", "恭喜您，成功购买了16500金币，\n请继续战斗吧~ Fighting~");
			coinItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			coinItem.put("chargeGiveNum", 1500);
			coinItem.put("chargeCoinNum", 16500);
			coinItem.put("chargeFrozenNum", 0);
			coinItem.put("chargeDoubleCoinNum", 0);
			coinItem.put("chargePadmaNum", 0);
			coinItem.put("chargeMoney", 15);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return coinItem;
	 }
	 
	 /**
	  * Largest coin pack; same layout as the other two.
	  */
	 public static JSONObject buildCoinItem_3(){
		 JSONObject coinItem = new JSONObject();
		 try {
			coinItem.put("chargeTag", "Coin_3");
			coinItem.put("chargeID", "Charge_Coin_003");
			coinItem.put("chargeTitle", "金币充值");
			coinItem.put("chargeImg", "");
			coinItem.put("chargeIntroduce", "金币充值");
			coinItem.put("chargeContent", "您选择了6500金币是否购买:\n\n仅需6元。点击购买按钮产生\n扣费，信息费由合作方代收，\n客服热线：0000-00000000。");
			coinItem.put("chargeSuccessTip", "恭喜您，成功购买了24000金币，\n请继续战斗吧~ Fighting~");
			coinItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			coinItem.put("chargeGiveNum", 2000);
			coinItem.put("chargeCoinNum", 24000);
			coinItem.put("chargeFrozenNum", 0);
			coinItem.put("chargeDoubleCoinNum", 0);
			coinItem.put("chargePadmaNum", 0);
			coinItem.put("chargeMoney", 20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return coinItem;
	 }
	 
	 /**
	  * Grants 3 of the frozen prop and nothing else, for a chargeMoney of 8.
	  */
	 public static JSONObject buildFrozenItem(){
		 JSONObject frozenItem = new JSONObject();
		 try {
			frozenItem.put("chargeTag", "Frozen");
			frozenItem.put("chargeID", "Charge_Prop_Frozen_001");
			frozenItem.put("chargeTitle", "道具购买");
			frozenItem.put("chargeImg", "charge_prop_frozen.png");
			frozenItem.put("chargeIntroduce", "全屏冰冻道具可以将全屏\n的僵尸菇凉一直冰冻下去哦，\n可以更方便的解救她们");
			frozenItem.put("chargeContent", "此道具仅需2元，点击购买按钮\n产生扣费，信息费由合作方代\n收，客服热线：0000-00000000。");
			frozenItem.put("chargeSuccessTip", "恭喜您，成功购买了全屏冰冻x3，\n请继续战斗吧~ Fighting~");
			frozenItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			frozenItem.put("chargeGiveNum", 0);
			frozenItem.put("chargeCoinNum", 0);
			frozenItem.put("chargeFrozenNum", 3);
			frozenItem.put("chargeDoubleCoinNum", 0);
			frozenItem.put("chargePadmaNum", 0);
			frozenItem.put("chargeMoney", 8);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return frozenItem;
	 }
	 /**
	  * Grants 3 double-coin props for a chargeMoney of 8; every other count is 0.
	  */
	 public static JSONObject buildDoubleCoinItem(){
		 JSONObject doubleCoinItem = new JSONObject();
		 try {
			 doubleCoinItem.put("chargeTag", "DoubleCoin");
			 doubleCoinItem.put("chargeID", "Charge_Prop_DoubleCoin_001");
			 doubleCoinItem.put("chargeTitle", "道具购买");
			 doubleCoinItem.put("chargeImg", "charge_prop_doublecoin.png");
			 doubleCoinItem.put("chargeIntroduce", "双倍金币道具使一定的时间内\n获得的金币数加倍，简直是\n发财致富居家旅行必备良药~");
			 doubleCoinItem.put("chargeContent", "次道具仅需4元，点击购买按钮\n产生扣费，信息费由合作方代\n收，客服热线：0000-00000000。");
			 doubleCoinItem.put("chargeSuccessTip", "恭喜您，成功购买了双倍金币x3，\n请继续战斗吧~ Fighting~");
			 doubleCoinItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 doubleCoinItem.put("chargeGiveNum", 0);
			 doubleCoinItem.put("chargeCoinNum", 0);
			 doubleCoinItem.put("chargeFrozenNum", 0);
			 doubleCoinItem.put("chargeDoubleCoinNum", 3);
			 doubleCoinItem.put("chargePadmaNum", 0);
			 doubleCoinItem.put("chargeMoney", 8);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return doubleCoinItem;
	 }
	 /**
	  * Grants 3 padma props for a chargeMoney of 10.
	  */
	 public static JSONObject buildPadmaItem(){
		 JSONObject padmaItem = new JSONObject();
		 try {
			 padmaItem.put("chargeTag", "Padma");
			 padmaItem.put("chargeID", "Charge_Prop_Padma_001");
			 padmaItem.put("chargeTitle", "道具购买");
			 padmaItem.put("chargeImg", "charge_prop_padma.png");
			 padmaItem.put("chargeIntroduce", "全屏炸弹可以消灭满屏\n的僵尸菇凉，给你带来\n前所未有的惊喜!");
			 padmaItem.put("chargeContent", "次道具仅需8元，点击购买按钮\n产生扣费，信息费由合作方代\n收，客服热线：0000-00000000。");
			 padmaItem.put("chargeSuccessTip", "恭喜您，成功购买了全屏炸弹x3，\n请继续战斗吧~ Fighting~");
			 padmaItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 padmaItem.put("chargeGiveNum", 0);
			 padmaItem.put("chargeCoinNum", 0);
			 padmaItem.put("chargeFrozenNum", 0);
			 padmaItem.put("chargeDoubleCoinNum", 0);
			 padmaItem.put("chargePadmaNum", 3);
			 padmaItem.put("chargeMoney", 10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return padmaItem;
	 }
	 /**
	  * Bundle pack mixing 9888 coins with 3 of each prop for 20; it sits tenth in the catalog,
	  * after the other gift packs.
	  */
	 public static JSONObject buildGiftItem(){
		 JSONObject giftItem = new JSONObject();
		 try {
			 giftItem.put("chargeTag", "Gift");
			 giftItem.put("chargeID", "Charge_Gift_001");
			 giftItem.put("chargeTitle", "爱心便当");
			 giftItem.put("chargeImg", "charge_icon_gift.png");
			 giftItem.put("chargeIntroduce", "争分夺秒豪礼抢不停\n只需10元即可换购\n价值22元豪华大礼包！");
			 giftItem.put("chargeContent", "8888金币 \n双倍金币x1\n冰封之术x1\n全屏炸弹x1");
			 giftItem.put("chargeSuccessTip", "恭喜您，成功购买了豪华大礼包，\n请继续战斗吧~ Fighting~");
			 giftItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 giftItem.put("chargeGiveNum", 0);
			 giftItem.put("chargeCoinNum", 9888);
			 giftItem.put("chargeFrozenNum", 3);
			 giftItem.put("chargeDoubleCoinNum", 3);
			 giftItem.put("chargePadmaNum", 3);
			 giftItem.put("chargeMoney", 20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return giftItem;
	 }
	 /**
	  * Same prop counts as the plain gift but 18888 coins, for the same chargeMoney of 20.
	  */
	 public static JSONObject buildFirstGiftItem(){
		 JSONObject giftItem = new JSONObject();
		 try {
			 giftItem.put("chargeTag", "FirstGift");
			 giftItem.put("chargeID", "Charge_First_Gift_001");
			 giftItem.put("chargeTitle", "首充礼包");
			 giftItem.put("chargeImg", "charge_icon_gift.png");
			 giftItem.put("chargeIntroduce", "争分夺秒豪礼抢不停\n只需10元即可换购\n价值22元豪华大礼包！");
			 giftItem.put("chargeContent", "8888金币 \n双倍金币x1\n冰封之术x1\n全屏炸弹x1");
			 giftItem.put("chargeSuccessTip", "恭喜您，成功购买~ Fighting~");
			 giftItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 giftItem.put("chargeGiveNum", 0);
			 giftItem.put("chargeCoinNum", 18888);
			 giftItem.put("chargeFrozenNum", 3);
			 giftItem.put("chargeDoubleCoinNum", 3);
			 giftItem.put("chargePadmaNum", 3);
			 giftItem.put("chargeMoney", 20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return giftItem;
	 }
	 
	 /**
	  * The only gift with no coins; it grants 5 of each prop instead of 3.
	  */
	 public static JSONObject buildPropGiftItem(){
		 JSONObject giftItem = new JSONObject();
		 try {
			 giftItem.put("chargeTag", "PropGift");
			 giftItem.put("chargeID", "Charge_Prop_Gift_001");
			 giftItem.put("chargeTitle", "道具礼包");
			 giftItem.put("chargeImg", "charge_icon_gift.png");
			 giftItem.put("chargeIntroduce", "争分夺秒豪礼抢不停\n只需10元即可换购\n价值22元豪华大礼包！");
			 giftItem.put("chargeContent", "8888金币 \n双倍金币x1\n冰封之术x1\n全屏炸弹x1");
			 giftItem.put("chargeSuccessTip", "恭喜您，成功购买~ Fighting~");
			 giftItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 giftItem.put("chargeGiveNum", 0);
			 giftItem.put("chargeCoinNum", 0);
			 giftItem.put("chargeFrozenNum", 5);
			 giftItem.put("chargeDoubleCoinNum", 5);
			 giftItem.put("chargePadmaNum", 5);
			 giftItem.put("chargeMoney", 20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return giftItem;
	 }
	 
	 /**
	  * Numbers match buildFirstGiftItem exactly; only the tag, ID and title tell the two apart.
	  */
	 public static JSONObject buildLimitGiftItem(){
		 JSONObject giftItem = new JSONObject();
		 try {
			 giftItem.put("chargeTag", "LimitGift");
			 giftItem.put("chargeID", "Charge_Limit_Gift_001");
			 giftItem.put("chargeTitle", "限时礼包");
			 giftItem.put("chargeImg", "charge_icon_gift.png");
			 giftItem.put("chargeIntroduce", "争分夺秒豪礼抢不停\n只需10元即可换购\n价值22元豪华大礼包！");
			 giftItem.put("chargeContent", "8888金币 \n双倍金币x1\n冰封之术x1\n全屏炸弹x1");
			 giftItem.put("chargeSuccessTip", "恭喜您，成功购买~ Fighting~");
			 giftItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 giftItem.put("chargeGiveNum", 0);
			 giftItem.put("chargeCoinNum", 18888);
			 giftItem.put("chargeFrozenNum", 3);
			 giftItem.put("chargeDoubleCoinNum", 3);
			 giftItem.put("chargePadmaNum", 3);
			 giftItem.put("chargeMoney", 20);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return giftItem;
	 }
	 
	 /**
	  * Grants 5000 coins, is added last in the catalog, and is the only item whose chargeMoney is
	  * a fractional value.
	  */
	 public static JSONObject buildEmergencyItem(){
		 JSONObject emergencyItem = new JSONObject();
		 try {
			 emergencyItem.put("chargeTag", "Emergency");
			 emergencyItem.put("chargeID", "Charge_Emergency_001");
			 emergencyItem.put("chargeTitle", "急救锦囊");
			 emergencyItem.put("chargeImg", "charge_icon_emergency.png");
			 emergencyItem.put("chargeIntroduce", "获得超值优惠2元急救锦囊，\n绝处逢生大反击，战斗吧主人~");
			 emergencyItem.put("chargeContent", "2元换购超值\n急救锦囊，内含2100金币。");
			 emergencyItem.put("chargeSuccessTip", "恭喜您，成功购买了急救锦囊，\n请继续战斗吧~ Fighting~");
			 emergencyItem.put("chargeFailTip", "您的购买请求失败了，很抱歉！\n如有疑问请联系客服。\n客服热线：0000-00000000");
			 emergencyItem.put("chargeGiveNum", 0);
			 emergencyItem.put("chargeCoinNum", 5000);
			 emergencyItem.put("chargeFrozenNum", 0);
			 emergencyItem.put("chargeDoubleCoinNum", 0);
			 emergencyItem.put("chargePadmaNum", 0);
			 // Stored through put(String, double), so it is written as 0.1 in the JSON text, while
			 // every other item's chargeMoney is written as a whole number.
			 emergencyItem.put("chargeMoney", 0.10);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return emergencyItem;
	 }
}
