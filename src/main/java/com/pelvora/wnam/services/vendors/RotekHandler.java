/*
 * Reuses CoovachilliHandler's behaviour, overriding only the vendor it reports, which becomes
 * ROTEK.
 */
package com.pelvora.wnam.services.vendors;

import com.pelvora.wnam.AccessServer;

class RotekHandler extends CoovachilliHandler {
    @Override
    protected AccessServer.Vendor getVendor() {
        return AccessServer.Vendor.ROTEK;
    }
}
