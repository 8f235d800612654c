/*
 * Stand-in for Firebase's instance id, which only works against Google's servers and a Firebase
 * project: the token is made once on the device and kept in its preferences.
 */
package com.google.firebase.iid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>() {
            @Override
            protected InstanceIdResult result(Activity activity) {
                SharedPreferences prefs = activity.getSharedPreferences("firebase-iid", Context.MODE_PRIVATE);
                String token = prefs.getString("token", "");
                if (token.equals("")) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("token", token).commit();
                }
                return new InstanceIdResult(token);
            }
        };
    }
}
