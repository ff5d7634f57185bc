package com.zallevia.dldq.wxapi;

import com.zallevia.dldq.main.IndexActivity;

/** 微信回调入口：即首页（IndexActivity 处理微信授权登录的回复） */
public class WXEntryActivity extends IndexActivity {
}
