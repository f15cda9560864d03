// Replacement for the unserved okhttp-utils library's StringCallback: the members AvatarHelper uses.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Lacks okhttp-utils' onBefore and onAfter hooks, so nothing runs around a request here.
 */
public abstract class StringCallback {
    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(String response);
}
