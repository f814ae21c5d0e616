/*
 * Callback for a balance-credits request: a JSON object on success, a string on failure.
 */
package com.zenrilor.messaging.interfaces;

import org.json.JSONObject;

public interface BalanceCreditsResponseListener {
    void onSuccess(JSONObject jsonObject);
    void onFailure(String e);
}
