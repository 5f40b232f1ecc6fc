/*
 * Adapts an Android Context to the StringResProvider interface, resolving each string resource id
 * through the wrapped Context's getString.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Context;

import androidx.annotation.StringRes;

import com.mellarel.security.commandcentremobile.StringResProvider;

class ContextStringResProvider implements StringResProvider {
    private final Context mContext;
    ContextStringResProvider(Context ctx) {
        mContext = ctx;
    }

    @Override
    public String getString(@StringRes final int resId) {
        return mContext.getString(resId);
    }
}
