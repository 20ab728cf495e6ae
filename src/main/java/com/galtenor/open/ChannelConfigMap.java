/*
 * Raw HashMap created with a single channel file path mapped to itself.
 */
package com.galtenor.open;

import java.util.HashMap;

//channelMap
final class ChannelConfigMap extends HashMap {
    ChannelConfigMap() {
        put("META-INF/BDPChannel.xml", "META-INF/BDPChannel.xml");
    }
}
