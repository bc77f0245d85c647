/*
 * Reports the final password-reset outcome as "resetOk" or "resetFailed", the same status strings
 * ResetResponseHandler uses for its earlier failures.
 */
package app.net;

import android.content.Context;

import common.util.helper.AppHelper;

public final class ResetResultHandler implements BooleanCallback
{
    public final Context context;
    public ResetResultHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void onResult(boolean success)
    {
        AppHelper.sendResetStatus(context, success ? "resetOk" : "resetFailed");
    }
}
