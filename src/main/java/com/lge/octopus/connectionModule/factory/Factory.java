/*
 * Resolves a connection type string from ModuleConstants to the object returned by the matching
 * class's getInstance(), acting as a ConnectionFactory.
 */
package com.lge.octopus.connectionModule.factory;

import com.lge.octopus.connection.Connection;
import com.lge.octopus.connection.ConnectionFactory;
import com.lge.octopus.connectionModule.BleCentral;
import com.lge.octopus.connectionModule.BlePeripheral;
import com.lge.octopus.connectionModule.NsdFactoryClient;
import com.lge.octopus.connectionModule.WifiClientM;
import com.lge.octopus.connectionModule.WifiServer;

public class Factory extends ConnectionFactory {
    @Override
    public Connection createConnection(String connectionType){
        Connection connection = null;

        // Switching on a String throws NullPointerException when connectionType is null, so
        // callers must pass a non-null type.
        switch(connectionType) {
            case ModuleConstants.BLE_CENTRAL :
                connection = BleCentral.getInstance();
                break;
            case ModuleConstants.BLE_PERIPHERAL :
                connection = BlePeripheral.getInstance();
                break;
            case ModuleConstants.WIFI_SERVER :
                connection = WifiServer.getInstance();
                break;
            case ModuleConstants.WIFI_CLIENT :
                connection = WifiClientM.getInstance();
                break;
            case ModuleConstants.NSD_CLIENT:
                connection = NsdFactoryClient.getInstance();
                break;
            // Any other value matches no case and yields null, including the LTE constants and
            // NSD_SERVER, so callers must check the result.
            default:
                break;
        }

        return connection;
    }
}
