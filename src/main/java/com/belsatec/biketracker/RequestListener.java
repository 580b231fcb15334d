package com.belsatec.biketracker;

import org.json.JSONObject;

/**
 * Receives RwgUserTask results: parsed JSON and chosen key on success, raw body on error.
 */
public interface RequestListener
{
    void onRequestParsed(JSONObject response, RwgUserTask task, String key, NamedItem request);
    void onRequestFinished(RwgUserTask task, String content, boolean hostUnresolved, String rootKey);
}
