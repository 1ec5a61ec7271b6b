/*
 * Holds a form-urlencoded body such as "a=1&b=2" and exposes it as the raw string, as UTF-8 bytes,
 * or as a JSONObject decoded back from it. The nested Builder collects pairs in a map seeded with
 * an authentication entry, then URL-encodes each key and value and joins the pairs with "&".
 * Because encoding escapes "&" and "=", getJSONObject can split on those characters and recover
 * the same key/value pairs a Builder put in.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.http.ApiRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字列形式で表されたリクエストボディ（"a=valueA&b=valueB" など）を保持し、
 * 形式変換を行うクラスです。
 */
class UrlEncodedApiRequestBody implements ApiRequestBody {
    /** エンコードに使用するキャラクタセット名 */
    private static final String CHARSET = "UTF-8";
    /** URLエンコード形式の文字列 */
    @NonNull
    private final String mBodyString;

    /**
     * コンストラクタ。
     * @param urlEncodedBody URLエンコード形式で表されたリクエストボディ
     */
    public UrlEncodedApiRequestBody(@NonNull String urlEncodedBody) {
        // The string is stored as given; no check is made that it is well formed, so getJSONObject
        // has to cope with malformed items itself.
        mBodyString = urlEncodedBody;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ApiRequestBody overrides
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     *
     * mBodyStringの内容をJSONに変換して返します。
     */
    @Override
    @NonNull
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        // An empty body still splits into one empty item, which decodes to the entry "" : "".
        for (String itemStr : mBodyString.split("&")) {
            // Without a limit, split drops trailing empty strings, so "KEY=" yields just ["KEY"],
            // which the length check below turns into an empty value.
            String[] item = itemStr.split("="); // "KEY=VALUE"の形式を分解する
            try {
                String key = URLDecoder.decode(item[0], CHARSET); // URLデコード
                // Only item[1] is read, so a third piece such as the "c" in "a=b=c" is dropped.
                if (item.length <= 1) {
                    json.put(key, ""); // 「"KEY="」のような設定の場合の対応
                } else {
                    String value = URLDecoder.decode(item[1], CHARSET);
                    json.put(key, value); // 通常の「"KEY=VALUE"」設定
                }
            } catch (UnsupportedEncodingException e) {
                // Each catch handles one item only, so a bad item is logged and skipped while the
                // remaining items are still converted.
                OmoteLog.e("Invalid Encoding: %s", CHARSET); // サポートされていない文字コードの場合
            } catch (IndexOutOfBoundsException e) {
                // An item that is just "=" splits to an empty array, so item[0] throws
                // ArrayIndexOutOfBoundsException and lands here.
                OmoteLog.e("Invalid Body Format: %s", itemStr); // 不正な形式
            } catch (JSONException e) {
                OmoteLog.e("Cannot convert to JSONObject.");
            }
        }
        return json;
    }

    /** {@inheritDoc} */
    @Override
    @NonNull
    public byte[] getBytes() {
        byte[] bytes;
        try {
            // Every Java platform must support UTF-8, so the empty-array fallback only satisfies
            // the checked exception.
            bytes = mBodyString.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            OmoteLog.e("Unsupported Encoding: UTF-8");
            bytes = new byte[0]; // 何が何でもバイト配列を返すモン
        }

        return bytes;
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String getEncodedString() {
        return mBodyString;
    }

    ///////////////////////////////////////////////////////////////////////////
    // static inner Builder class
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@link UrlEncodedApiRequestBody} を生成するためのビルダークラスです。
     */
    static class Builder {
        /** 認証パラメータのキー */
        private static final String AUTH_KEY = "ID";
        /** 認証パラメータの値 */
        private static final String AUTH_VALUE = "YOUR_APP_ID";
        /** パラメータを保持するマップ */
        @NonNull
        private final Map<String, String> mParams = new HashMap<>();

        ///////////////////////////////////////////////////////////////////////////
        // public methods
        ///////////////////////////////////////////////////////////////////////////

        /**
         * コンストラクタ。
         * 認証パラメータをデフォルト設定します。
         */
        public Builder() {
            // Seeding in the constructor puts the authentication entry in every body; calling
            // addParam with the same key replaces it, since the map holds one value per key.
            setCommonParams();
        }

        /**
         * 「key=value」の形式のパラメータを追加します。
         * @param key   キー
         * @param value 値
         */
        public void addParam(@NonNull String key, @NonNull String value) {
            // A later call with the same key overwrites the earlier value.
            mParams.put(key, value);
        }

        /**
         * 「key=value」の形式のパラメータを追加します。値がnullの場合は、指定の文字列で代用します。
         * @param key   キー
         * @param value 値（null可）
         * @param onNullString 値がnullのときに使用する文字列
         */
        public void addParam(@NonNull String key, @Nullable String value, @NonNull String onNullString) {
            // Example: addParam("K", null, "none") stores "none" under "K".
            mParams.put(key, (value != null) ? value : onNullString);
        }

        /**
         * {@link UrlEncodedApiRequestBody} を返します。
         */
        @NonNull
        public UrlEncodedApiRequestBody build() {
            StringBuilder buffer = new StringBuilder();
            // HashMap iteration order is unspecified, so the pair order in the body can differ
            // from the order of addParam calls.
            for (Map.Entry<String, String> item : mParams.entrySet()) {
                try {
                    String encodedKey = URLEncoder.encode(item.getKey(), CHARSET);
                    // Form encoding turns a space into "+" and escapes separators, so the value "a
                    // b&c" becomes "a+b%26c".
                    String encodedValue = URLEncoder.encode(item.getValue(), CHARSET);
                    // The "&" goes only between pairs, so the result has no leading or trailing
                    // separator.
                    if (buffer.length() > 0) {
                        buffer.append("&");
                    }
                    buffer.append(encodedKey);
                    buffer.append("=");
                    buffer.append(encodedValue);
                } catch (UnsupportedEncodingException e) {
                    // A pair that fails to encode is left out while the others are still written.
                    OmoteLog.e("Unsupported Encoding: %s", CHARSET); // サポートされていない文字コードの場合
                }
            }
            return new UrlEncodedApiRequestBody(buffer.toString());
        }

        ///////////////////////////////////////////////////////////////////////////
        // private methods
        ///////////////////////////////////////////////////////////////////////////

        /** 共通パラメータを設定します。 */
        private void setCommonParams() {
            mParams.put(AUTH_KEY, AUTH_VALUE);
        }
    }
}
