// Stand-in for the Easemob chat SDK's EMCallBack (com.easemob.EMCallBack): how a chat call such as
// a login or a sent message reports back.
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
