/*
 * Builds analytics events and hands them to SdkCore. Most helpers build a JSONObject with an
 * "action" value, sometimes also a "module" value and caller entries. They then send it through
 * reportEvent(Context, String, JSONObject), which adds device, version and user fields via
 * addCommonFields before sending. The String-body overload sends its text unchanged, with no
 * common fields.
 */
package com.dg.newmeet.analytics;

import android.content.Context;
import android.os.Build;

import com.dg.newmeet.MeetApp;
import com.dg.newmeet.network.user.UserSessionManager;
import com.dg.newmeet.utils.Logger;

import sdk.core.SdkCore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatReporter {

    /**
     * Application context used by every helper below that takes no context.
     */
    public static Context getContext() {
        return MeetApp.getAppContext();
    }

    /**
     * The context argument is ignored; the application context is what reaches SdkCore.
     */
    public static void reportAlive(Context context) {
        SdkCore.reportAlive(MeetApp.getAppContext());
        Logger.debug("FC_STReporter", "report Optimizer alive()");
    }

    /**
     * Common fields are put last, so caller keys named brand, model, key_vername, key_vercode or
     * k_us are overwritten. The passed object itself is modified.
     */
    public static void reportEvent(Context context, String key, JSONObject json) {
        addCommonFields(json);
        Logger.info("FC_STReporter", "report event, key: " + key + ", data: " + json);
        SdkCore.reportEvent(context, key, json);
    }

	public static void reportStart(Context context) {
		SdkCore.reportStart(MeetApp.getAppContext());
		Logger.debug("FC_STReporter", "report Optimizer start()");
	}

	/**
	 * Sends the body string as given, without addCommonFields, so these events lack the device,
	 * version and user fields.
	 */
	public static void reportEvent(Context context, String key, String bodyJson) {
        Logger.debug("FC_STReporter", "report event, key: " + key + ", contentKey: " + bodyJson);
        SdkCore.reportEvent(context, key, bodyJson);
	}

	/**
	 * Takes the same path as the JSONObject reportEvent and differs only in logging at debug
	 * level.
	 */
	public static void reportJson(Context context, String key, JSONObject json) {
		addCommonFields(json);
		Logger.debug("FC_STReporter", "key: " + key + ", json: " + json.toString());
		SdkCore.reportEvent(context, key, json);
	}

    public static void reportEvent(String key) {
        reportEvent(key, null, null);
    }

    public static void reportEvent(String key, String whichAction) {
        reportEvent(key, whichAction, null);
    }

    public static void reportEvent(String key, Map<String, ?> entries) {
        reportEvent(key, null, entries);
    }

    /**
     * Context-less form: a null action or map is left out of the body.
     */
    public static void reportEvent(String key, String whichAction, Map<String, ?> entries) {
        // Map entries are put after the action, so an entry keyed "action" replaces whichAction. A
        // JSONException, such as one from a NaN or infinite number value, drops the whole event
        // after logging.
        try {
            JSONObject json = new JSONObject();
            if (whichAction != null) {
                json.put("action", whichAction);
            }
            if (entries != null) {
                for (String k : entries.keySet()) {
                    json.put(k, entries.get(k));
                }
            }
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            Logger.debug("FC_STReporter", e.getMessage());
        }
    }

    public static void reportAction(String key, String whichAction) {
        try {
            JSONObject json = new JSONObject();
            // A null whichAction makes put remove the key, so the event goes out with no action
            // field.
            json.put("action", whichAction);
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            Logger.debug("FC_STReporter", e.getMessage());
        }
    }

    public static void reportAction(String key, String whichAction, Map<String, String> entries) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", whichAction);
            // entries must be non-null here, because keySet is read without a check.
            for (String k : entries.keySet()) {
                json.put(k, entries.get(k));
            }
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            Logger.debug("FC_STReporter", e.getMessage());
        }
    }

    public static void reportShow(String key) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "show");
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            Logger.debug("FC_STReporter", e.getMessage());
        }
    }

    public static void reportClick(String key, String whichView) {
        try {
            JSONObject json = new JSONObject();
            // Marks the event as a click and records the originating view under "module".
            json.put("action", "click");
            json.put("module", whichView);
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            // Failures here go to printStackTrace rather than Logger, so they skip the
            // FC_STReporter tag.
            e.printStackTrace();
        }
    }

    public static void reportClick(String key, String whichView, Map<String, String> entries) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "click");
            json.put("module", whichView);
            // Entries are put after action and module, so keys with those names override them.
            for (String k : entries.keySet()) {
                json.put(k, entries.get(k));
            }
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportClick(String key, Map<String, String> entries) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "click");
            for (String k : entries.keySet()) {
                json.put(k, entries.get(k));
            }
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reportShow(String key, Map<String, String> entries) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "show");
            for (String k : entries.keySet()) {
                json.put(k, entries.get(k));
            }
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same shape as reportClick with a view, but the action is "show".
     */
    public static void reportShow(String key, String whichView, Map<String, String> entries) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "show");
            json.put("module", whichView);

            for (String k : entries.keySet()) {
                json.put(k, entries.get(k));
            }
            reportEvent(getContext(), key, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds brand and model from Build, the same version pair that AppsFlyerTracker.report writes,
     * and the current user id. A JSONException only prints a trace, and fields already put stay in
     * place.
     */
    public static void addCommonFields(JSONObject json) {
        try {
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("key_vername", "1.1.4");
            json.put("key_vercode", 467);
            json.put("k_us", UserSessionManager.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * For "server_error" this sends key m_match with {action: act_match_card_fail, k_reason:
     * server_error} plus the common fields.
     */
    public static void reportMatchCardFail(String k_reason) {
        Map<String, String> info = new HashMap<>();
        info.put("k_reason", k_reason);
        reportAction("m_match", "act_match_card_fail", info);
    }
}
