/* Stand-in for Firebase (served only as an Android archive; its token service can't be reached here). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
