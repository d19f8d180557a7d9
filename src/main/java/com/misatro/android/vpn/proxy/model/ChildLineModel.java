/*
 * Holds one selectable server line: its display name, measured delay, selection flag and the
 * connection fields (address, port, alterId). It also keeps its own id and the id of the parent it
 * belongs to. It only stores values through getters and setters and has no logic of its own.
 */
package com.misatro.android.vpn.proxy.model;

public class ChildLineModel {
    private String lineName;
    /**
     * Starts at 0 until a measured delay is set.
     */
    private int delay = 0;
    private boolean selected;
    private String lineIp;
    private int linePort;
    private int alterId;
    /**
     * Links this line to the group that owns it, matching that group's id.
     */
    private String parentId;
    private String lineId;

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getLineIp() {
        return lineIp;
    }

    public void setLineIp(String lineIp) {
        this.lineIp = lineIp;
    }

    public int getLinePort() {
        return linePort;
    }

    public void setLinePort(int linePort) {
        this.linePort = linePort;
    }

    public int getAlterId() {
        return alterId;
    }

    public void setAlterId(int alterId) {
        this.alterId = alterId;
    }

    public String getLineId() {
        return lineId;
    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }
}
