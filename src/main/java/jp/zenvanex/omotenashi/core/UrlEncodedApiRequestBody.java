/*
 * Holds a request body as one URL-encoded UTF-8 string of key=value pairs joined by "&". The
 * Builder collects parameters in a map that always starts with a common ID parameter, then encodes
 * them into that string. The body object serves the string as text, as UTF-8 bytes, or decoded
 * back into a JSONObject. RetryApiRequest wraps a stored string directly with the constructor and
 * skips the Builder.
 */
package jp.zenvanex.omotenashi.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.http.ApiRequestBody;

import org.json.JSONException;
import org.json.JSONObject;

class UrlEncodedApiRequestBody implements ApiRequestBody
{
    private static final String CHARSET = "UTF-8";
    private final String mBodyString;

    /**
     * コンストラクタ。
     *
     * @param bodyString  UTF-8で整形されているBody本体文字列。
     */
    public UrlEncodedApiRequestBody(String bodyString)
    {
        this.mBodyString = bodyString;
    }


    @Override
    public JSONObject getJSONObject()
    {
        JSONObject result = new JSONObject();

        // Splitting on "&" and "=" works for Builder output because URLEncoder escapes both
        // characters inside keys and values; e.g. "ID=x&k=a%26b" gives {"ID":"x","k":"a&b"}.
        for (String param: mBodyString.split("&")) {
            String[] ps = param.split("=");
            try {
                String key = URLDecoder.decode(ps[0], CHARSET);
                // A pair with no "=" maps its key to an empty string, and a repeated key keeps the
                // last value.
                if (ps.length > 1) {
                    String value = URLDecoder.decode(ps[1], CHARSET);
                    result.put(key, value);
                } else {
                    result.put(key, "");
                }
            } catch (UnsupportedEncodingException e) {
                OmoteLog.e("Invalid Encoding: %s", CHARSET);
            } catch (IndexOutOfBoundsException e) {
                // A lone "=" splits to an empty array, so ps[0] throws and that pair is logged and
                // skipped; the remaining pairs are still read.
                OmoteLog.e("Invalid Body Format: %s", param);
            } catch (JSONException e) {
                OmoteLog.e("Cannot convert to JSONObject.");
            }
        }

        return result;
    }


    @Override
    public byte[] getBytes()
    {
        try {
            return mBodyString.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            // 文字コードは定数なので、ここには到達できないはず。
            OmoteLog.e("Unsupported Encoding: UTF-8");
            return new byte[0];
        }
    }


    @Override
    public String getEncodedString()
    {
        return mBodyString;
    }



    //=========================================================================
    // 以下 Builderクラス。



    /**
     * {@link UrlEncodedApiRequestBody} を生成するビルダー。
     */
    static class Builder
    {
        private final Map<String,String> mParams;

        public Builder()
        {
            // A HashMap keeps no order, so pairs may come out in any order in the built string.
            // Adding a key again replaces its earlier value, including the common ID parameter.
            mParams = new HashMap<>();
            setCommonParams();
        }


        /**
         * Set key-value value.
         *
         * @param key   The key
         * @param value The value
         */
        public void addParam(String key, String value){
            mParams.put(key,value);
        }

        /**
         * Set key-value value.
         *
         * @param key   The key
         * @param value The value
         * @param defaultValue defaultValue when value is null
         */
        public void addParam(String key, String value, String defaultValue){
           // Only null is replaced; an empty string is kept as given.
           if(value == null){
               value = defaultValue;
           }
            mParams.put(key, value);
        }

        /**
         * {@link UrlEncodedApiRequestBody} インスタンスを1つ生成する。
         *
         * @return 生成されたインスタンス。
         */
        public UrlEncodedApiRequestBody build()
        {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : mParams.entrySet()) {
                try {
                    String key = URLEncoder.encode(entry.getKey(), CHARSET);
                    // URLEncoder turns a space into "+" and escapes "&" and "=", e.g. "a b=c"
                    // becomes "a+b%3Dc".
                    String value = URLEncoder.encode(entry.getValue(), CHARSET);
                    // The separator goes before every pair after the first, so the result has no
                    // leading or trailing "&".
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(key)
                            .append("=")
                            .append(value);

                } catch (UnsupportedEncodingException e) {
                    // A pair that fails to encode is left out and the rest are still built.
                    OmoteLog.e("Unsupported Encoding: %s", CHARSET);
                }
            }

            return new UrlEncodedApiRequestBody(sb.toString());
        }


        /**
         * 共通Bodyパラメータを設定する。
         */
        private void setCommonParams()
        {

            // Called from the constructor, so every body built here carries this pair before any
            // caller parameter.
            mParams.put(AUTH_KEY, AUTH_VALUE);
        }

        private static final String AUTH_KEY = "ID";
        private static final String AUTH_VALUE = "YOUR_AUTH_ID";
    }
}
