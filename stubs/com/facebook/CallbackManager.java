// Stand-in for the Facebook SDK (facebook-core) login plumbing: no Facebook app or server is reached.
// A login ends cancelled unless a test or the start has set a token with
// LoginManager.setSignInToken(...) beforehand.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Hands each activity result to the handler registered for its request code. */
    final class Impl implements CallbackManager {
        private final Map<Integer, CallbackManager> handlers = new HashMap<>();

        public void register(int requestCode, CallbackManager handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            CallbackManager handler = handlers.get(requestCode);
            return handler != null && handler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
