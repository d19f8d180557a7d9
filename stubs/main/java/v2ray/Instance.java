// Stand-in for the v2ray core's Instance (a native engine, not served): checks the config is JSON,
// then hands every packet it is given back through its PacketFlow unchanged.
package v2ray;

import org.json.JSONObject;

public class Instance {
    private volatile PacketFlow flow;
    private volatile boolean running;

    /** Fails (JSONException) on a config that is not a JSON object. */
    public void start(String config, PacketFlow flow) throws Exception {
        new JSONObject(config);
        this.flow = flow;
        running = true;
    }

    public void inputPacket(byte[] packet) {
        if (running) flow.writePacket(packet);
    }

    public void stop() {
        running = false;
    }
}
