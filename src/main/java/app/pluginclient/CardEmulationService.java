/*
 * Routes NFC host card emulation traffic to the PluginClient published by bind. One fixed session
 * key serves every NFC reader, and when the link ends depart closes the session, so the next
 * command counts as a new arrival.
 */
package app.pluginclient;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import app.types.InterfaceId;

/**
 * NFC HCE: hands a reader's commands for the app's AID (res/xml/apdu_service.xml) to the running
 * plugin, which answers them as PluginClient's class comment describes.
 */
public class CardEmulationService extends HostApduService {

    /**
     * NFC readers have no address, so the interface's name, "HCE", is the session key for all of
     * them.
     */
    private static final String READER = InterfaceId.HCE.name();

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        PluginClient plugin = PluginClient.running;
        // The constant is cloned so that the caller cannot alter the shared array.
        return plugin == null ? PluginClient.SW_NOT_ACTIVE.clone() : plugin.answer(READER, InterfaceId.HCE, commandApdu);
    }

    @Override
    public void onDeactivated(int reason) {
        PluginClient plugin = PluginClient.running;
        if (plugin != null) {
            plugin.depart(READER);
        }
    }
}
