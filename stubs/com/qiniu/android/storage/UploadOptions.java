// Stand-in for the Qiniu upload SDK's UploadOptions (Qiniu's cloud can't be reached here); the app
// passes none, so it holds nothing.
package com.qiniu.android.storage;

public final class UploadOptions {
}
