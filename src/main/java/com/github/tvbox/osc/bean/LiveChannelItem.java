/*
 * Holds one channel's per-stream request headers; YspProxy.mergeItemChannelHeaders lets a non-null
 * map here override matching keys of the given headers.
 */
package com.github.tvbox.osc.bean;

import java.util.Map;

/**
 * A live channel, carrying the request headers that its stream needs.
 */
public class LiveChannelItem {
    private Map<String, String> channelHeaders;

    public Map<String, String> getChannelHeaders() {
        return channelHeaders;
    }

    public void setChannelHeaders(Map<String, String> channelHeaders) {
        this.channelHeaders = channelHeaders;
    }
}
