package com.velririo.billsetu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the replies the page receives, window.__billsetuAuthReply(id, "json text"). */
final class PageReplies {
    private PageReplies() {
    }

    /** Runs the main looper until the page's last script is the reply to id, and returns it. */
    static JSONObject await(MainActivity activity, int id) throws InterruptedException, JSONException {
        String prefix = "window.__billsetuAuthReply(" + id + ", ";
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(activity.binding.webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix) && script.endsWith(")")) {
                String literal = script.substring(prefix.length(), script.length() - 1);
                return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + id);
    }
}
