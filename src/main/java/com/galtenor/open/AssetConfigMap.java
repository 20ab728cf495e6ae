/*
 * Raw HashMap created with two asset paths, each mapped to itself as both key and value.
 */
package com.galtenor.open;

import java.util.HashMap;

//assetMap
final class AssetConfigMap extends HashMap {
    AssetConfigMap() {
        put("assets/UCGameConfig.ini", "assets/UCGameConfig.ini");
        put("assets/37wan_config.ini", "assets/37wan_config.ini");
    }
}
