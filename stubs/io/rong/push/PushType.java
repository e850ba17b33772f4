// Stand-in for the RongCloud push library (not served by any registry): the channel a push came through;
// here only RongCloud's own.
package io.rong.push;

public enum PushType {
    RONG;

    public String getName() {
        return name();
    }
}
