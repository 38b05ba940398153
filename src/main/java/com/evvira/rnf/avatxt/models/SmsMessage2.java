/*
 * Carries one message's fields and renders them as JSON text through toString.
 */
package com.evvira.rnf.avatxt.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMessage2 {

    public int id;
    public String address;
    public String body;
    public String imageUrl;
    public long time;
    public int status;
    public int type;
    public String threadId;

    public boolean deleted = false;

    public String errorMessage = null;

    /**
     * Keys are capitalized names (Id, Address, Message and so on); deleted and errorMessage are
     * not written. org.json drops a key whose value is null, so a null address or imageUrl is
     * absent rather than null. On JSONException the fields already put are returned.
     */
    private JSONObject toJson()  {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", this.id);
            json.put("Address", this.address);
            json.put("Message", this.body);
            json.put("Status", this.status);
            json.put("Time", this.time);
            json.put("ImageUrl", this.imageUrl);
            json.put("Type", this.type);
            json.put("ThreadId", this.threadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
