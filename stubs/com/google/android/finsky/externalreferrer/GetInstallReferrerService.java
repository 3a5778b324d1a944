/*
 * Records referrer details per package and answers the binder call c with a copy of them, looked
 * up by the request's package_name.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's install-referrer service, which is not here: a binder that answers
 * each asking package with the referrer details recorded for it, under the keys that the
 * installreferrer library's ReferrerDetails reads. A package with nothing recorded gets an empty
 * answer.
 */
public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    private final Map<String, Bundle> referrers = new HashMap<>();

    public void record(String packageName, String installReferrer, long referrerClickSeconds,
                       long installBeginSeconds, long referrerClickServerSeconds,
                       long installBeginServerSeconds, String installVersion, boolean googlePlayInstant) {
        Bundle details = new Bundle();
        details.putString("install_referrer", installReferrer);
        details.putLong("referrer_click_timestamp_seconds", referrerClickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putLong("referrer_click_timestamp_server_seconds", referrerClickServerSeconds);
        details.putLong("install_begin_timestamp_server_seconds", installBeginServerSeconds);
        details.putString("install_version", installVersion);
        details.putBoolean("google_play_instant", googlePlayInstant);
        referrers.put(packageName, details);
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = referrers.get(request.getString("package_name"));
        return details == null ? new Bundle() : new Bundle(details);
    }
}
