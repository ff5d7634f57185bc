package com.zallevia.dldq.wxapi;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.zallevia.dldq.main.DldqJPushReceiver;
import com.zallevia.dldq.main.IndexActivity;
import com.zallevia.dldq.model.JPushModel;

/** 微信回调入口：即首页（IndexActivity 处理微信授权登录的回复） */
public class WXEntryActivity extends IndexActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Started from a push (LoadingActivity's "model") and moving on to the main screen: the
		// receiver, with the app now running, opens the push's screen over it.
		JPushModel model = (JPushModel) getIntent().getSerializableExtra("model");
		if (model != null && isFinishing()) {
			sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED, null, this, DldqJPushReceiver.class)
					.putExtra(JPushInterface.EXTRA_EXTRA, new Gson().toJson(model)));
		}
	}
}
