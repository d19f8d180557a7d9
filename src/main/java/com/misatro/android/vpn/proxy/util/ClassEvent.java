package com.misatro.android.vpn.proxy.util;

/**
 * EventBus message to every open screen. attr carries an optional detail, e.g. the language name.
 */
public class ClassEvent {
    public EventType eventType;
    public String attr;

    public ClassEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public enum EventType {
        SWITCHLANG
    }
}
