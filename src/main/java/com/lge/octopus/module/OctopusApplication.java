/*
 * Application subclass that holds a fixed set of policies. At process start it initializes the
 * preference and utility helpers and the BLE central, Wi-Fi client and NSD client connections with
 * the application context. Policies.getPolicies reads the policy collection through
 * getApplicationContext().
 */
package com.lge.octopus.module;

import LocalPolicy.OctopusConnectionPolicy;
import LocalPolicy.OctopusDevicePolicy;

import android.app.Application;

import com.lge.octopus.connectionModule.BleCentral;
import com.lge.octopus.connectionModule.NsdFactoryClient;
import com.lge.octopus.connectionModule.WifiClientM;
import com.lge.octopus.policy.IPolicy;
import com.lge.octopus.utils.CommonUtils;
import com.lge.octopus.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class OctopusApplication extends Application {

    private final Collection<IPolicy> mPolicies;

    public OctopusApplication() {
        Collection<IPolicy> polices = new ArrayList<IPolicy>();

        polices.add(new OctopusConnectionPolicy());
        polices.add(new OctopusDevicePolicy());

        // Wrapped read-only so callers of getPolicies cannot add or remove policies; list order
        // puts the connection policy before the device policy.
        mPolicies = Collections.unmodifiableCollection(polices);
    }

    public Collection<IPolicy> getPolicies() {
        return mPolicies;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceUtils.getInstance().create(this);
        CommonUtils.getInstance().create(this);

        BleCentral.getInstance().create(this);
        WifiClientM.getInstance().create(this);
        NsdFactoryClient.getInstance().create(this);

    }

}
