// Stand-in for the Qiniu upload SDK's ResponseInfo (Qiniu's cloud can't be reached here): the
// outcome of one upload.
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int InvalidFile = -3;
    public static final int NetworkError = -1;

    /**
     * The HTTP status, or one of the negative codes above when no answer came.
     */
    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
    }
}
