/*
 * Unchecked exception for configuration errors whose message names the setting in brackets; param
 * "KEY" with the default message gives "[KEY] Invalid Setting Parameter".
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.util.Locale;

public class InvalidSettingException extends RuntimeException {


    public InvalidSettingException(@NonNull String param, @NonNull String message) {
        super(String.format(Locale.US, "[%s] %s", param, message));
    }

    public InvalidSettingException(@NonNull String param){
        this(param, "Invalid Setting Parameter");
    }
}
