/*
 * Reuses the Coovachilli handling unchanged and only reports the Keenetic vendor.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;

class KeeneticHandler extends CoovachilliHandler {

    @Override
    protected AccessServer.Vendor getVendor() {
        return AccessServer.Vendor.KEENETIC;
    }

}
