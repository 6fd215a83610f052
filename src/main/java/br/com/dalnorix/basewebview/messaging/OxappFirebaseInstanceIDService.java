/*
 * Keeps the current Firebase registration token in preferences: each time the token is refreshed,
 * it is read again from FirebaseInstanceId and saved under Constants.FIREBASE_TOKEN for later
 * reads.
 */
package br.com.dalnorix.basewebview.messaging;

import br.com.dalnorix.basewebview.utils.Constants;
import br.com.dalnorix.basewebview.utils.PreferenceUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class OxappFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        storeFirebaseToken(token);
    }

    private void storeFirebaseToken(String token) {
        PreferenceUtils.set(Constants.FIREBASE_TOKEN, token);
    }

}
