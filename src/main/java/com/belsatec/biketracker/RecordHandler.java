/*
 * Callback for one JSON record, passed together with an RwgUserTask and a list name.
 */
package com.belsatec.biketracker;

import org.json.JSONObject;

public interface RecordHandler {
    void handleRecord(JSONObject record, RwgUserTask task, String listName);
}
