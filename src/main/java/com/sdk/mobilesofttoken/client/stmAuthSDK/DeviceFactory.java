package com.sdk.mobilesofttoken.client.stmAuthSDK;

import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.ConfigException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.CryptoException;
import com.sdk.mobilesofttoken.client.stmAuthSDK.exception.UnsupportedException;

/**
 * Creates a software token Device from a serial number, an activation code and a device random.
 */
public interface DeviceFactory {
    Device createDevice(String serialNo, String activationCode, String userEventRnd, boolean deviceFlag)
            throws ConfigException, CryptoException, UnsupportedException;
}
