/* Stand-in for the QQ SDK's DefaultUiListener (see Tencent.java): empty callbacks to override. */
package com.tencent.tauth;

public class DefaultUiListener {
    public void onComplete(Object response) {
    }

    public void onError(UiError error) {
    }

    public void onCancel() {
    }
}
