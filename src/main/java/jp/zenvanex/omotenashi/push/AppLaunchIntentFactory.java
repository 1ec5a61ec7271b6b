/*
 * Packs a notification's action and the model's JSON as text into a Bundle, each under one of the
 * two key constants.
 */
package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

/**
 * 通知からアプリを起動する Intent の extra を作ります。キーは processIntent が読むもの。
 */
final class AppLaunchIntentFactory {
    static final String EXTRA_KEY_ACTION = "action";
    static final String EXTRA_KEY_ENVELOP = "envelop";

    private AppLaunchIntentFactory() {
    }

    /**
     * model must not be null; its JSON is turned into text here.
     */
    static Bundle createBundleExtra(String action, PushLocalDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_ACTION, action);
        // JSONObject は extra に載らないので文字列で渡す
        bundle.putString(EXTRA_KEY_ENVELOP, model.getJsonData().toString());
        return bundle;
    }
}
