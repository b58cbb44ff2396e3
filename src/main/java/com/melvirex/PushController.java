/*
 * Process-wide holder for the PushAuthenticator that PushService reads its URL and credentials
 * from. init must run once before the service starts, because PushService.onCreate calls
 * getInstance, which throws when init has not run; a second init call also throws.
 */
package com.melvirex;

import android.content.Context;

import com.melvirex.interfaces.PushAuthenticator;

public class PushController {

    private Context mContext;
    PushAuthenticator mAuthenticator;
    public static PushController instance;

    private PushController(Context context, PushAuthenticator authenticator) {
        // Keeps the application context so the singleton does not hold on to whatever context was
        // passed in.
        mContext = context.getApplicationContext();
        this.mAuthenticator = authenticator;
    }

    public static synchronized PushController getInstance() {
        if (instance == null) {
            throw new RuntimeException("PushController is not initialized! Did you forgot to call PushController.init(context) in the Application class?");
        }
        return instance;
    }

    public static synchronized PushController init(Context context, PushAuthenticator authenticator) {
        if (instance != null) {
            throw new RuntimeException("PushController is already initialized!");
        }
        instance = new PushController(context, authenticator);
        return instance;
    }

    public PushAuthenticator getAuthenticator() {
        return mAuthenticator;
    }
}
