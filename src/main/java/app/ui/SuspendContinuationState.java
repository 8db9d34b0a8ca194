/*
 * Holds the suspended state of CloudSyncManager.executeJob between resumptions. Its fields keep
 * the JSON objects, strings, client session and other values that executeJob needs after each
 * suspension. invokeSuspend stores the resume result and re-enters executeJob with this object as
 * its continuation.
 */
package app.ui;

import org.json.JSONObject;

import app.coroutine.ManagementClient;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuationState extends ContinuationImpl {
    public Object first;
    public Object second;
    public JSONObject requestJson;
    public JSONObject payloadJson;
    public String url;
    public JSONObject userJson;
    public String token;
    public final CloudSyncManager owner;
    public Object result;
    public int stateFlags;
    public JSONObject responseJson;
    public ManagementClient session;
    public String cursor;
    public Object callback;
    public String key;
    public JSONObject metadataJson;
    public Object extra;
    public Object third;
    public JSONObject settingsJson;

    public SuspendContinuationState(CloudSyncManager appRepository, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appRepository;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit of stateFlags marks this frame as resuming. executeJob is re-entered
        // with null for its first two arguments, so this frame is its only source of state.
        this.stateFlags |= Integer.MIN_VALUE;
        return owner.executeJob(null, null, this);
    }
}
