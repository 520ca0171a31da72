// Stand-in for com.google.firebase.FirebaseApp (Firebase is not served here), with the two calls
// util.FirebaseInitializer makes. Like the real one, initializeApp returns null when the app has
// no google_app_id resource (no Firebase project configured). Not the real library.
package com.google.firebase;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (!APPS.isEmpty()) return APPS.get(0);
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app.getResources().getIdentifier("google_app_id", "string", app.getPackageName()) == 0) return null;
        FirebaseApp firebaseApp = new FirebaseApp();
        APPS.add(firebaseApp);
        return firebaseApp;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }
}
