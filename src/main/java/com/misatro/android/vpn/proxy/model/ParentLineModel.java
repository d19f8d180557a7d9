/*
 * Holds one region from the line list, with its lines and the result of its delay check.
 * HomeActivity connects with only the first entry of lineArr, and treats an empty lineArr as no
 * line chosen.
 */
package com.misatro.android.vpn.proxy.model;

import java.util.List;

/**
 * One line region with its lines. complete is set once its delay is measured; state 1 means
 * measured and 2 unavailable.
 */
public class ParentLineModel {
    private String arrName;
    private String icon;
    private String myId;
    /**
     * HomeActivity calls isEmpty and get(0) on this list when connecting, so it must not be null
     * once the region is stored in AppConfig.selectLine; an empty list opens LineActivity instead.
     */
    private List<ChildLineModel> lineArr;
    private boolean selected;
    private boolean complete;
    private int state;
    private int delay;

    public String getArrName() {
        return arrName;
    }

    public void setArrName(String arrName) {
        this.arrName = arrName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public List<ChildLineModel> getLineArr() {
        return lineArr;
    }

    public void setLineArr(List<ChildLineModel> lineArr) {
        this.lineArr = lineArr;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * False only when state says the region is unavailable.
     */
    public boolean isAvailable() {
        // Any state other than 2 counts as available, including the default 0 of a region not yet
        // measured.
        return state != 2;
    }
}
