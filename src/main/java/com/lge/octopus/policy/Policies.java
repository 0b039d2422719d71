/*
 * Looks up policy objects registered on the OctopusApplication by type. getPolicies filters the
 * application's policies to those assignable to the requested class, and getAnyPolicy returns the
 * first match or throws when none exists.
 */
package com.lge.octopus.policy;

import android.content.Context;

import com.lge.octopus.module.OctopusApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Policies {
    public static <P extends IPolicy> P getAnyPolicy(Context context, Class<P> t) {
        Collection<P> ts = getPolicies(context, t);
        if (ts.isEmpty()) {
            throw new RuntimeException(t.getName() + " cannot be found. It should be packaged together.");
        }

        return ts.iterator().next();
    }

    public static <P extends IPolicy> Collection<P> getPolicies(Context context, Class<P> t) {
        Collection<P> ps;
        // A null context, or one whose application context is not an OctopusApplication, yields an
        // empty list, which getAnyPolicy turns into an exception.
        if(context != null && context.getApplicationContext() instanceof OctopusApplication) {
            OctopusApplication modularizedApplication = (OctopusApplication) context.getApplicationContext();

            ps = new ArrayList<P>();
            for(IPolicy policy : modularizedApplication.getPolicies()) {
                if(t.isAssignableFrom(policy.getClass())) {
                    ps.add((P)policy);
                }
            }
        } else {
            ps = Collections.emptyList();
        }

        return ps;
    }
}
