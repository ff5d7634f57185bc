// Stand-in for the WeChat SDK (old libammsdk, com.tencent.mm.sdk.openapi): what a shared message carries.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
