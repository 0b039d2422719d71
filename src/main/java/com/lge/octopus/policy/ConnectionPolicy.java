/*
 * Policy that supplies a list of module names as strings.
 */
package com.lge.octopus.policy;

import java.util.List;

public interface ConnectionPolicy extends IPolicy{
    public List<String> getModules();
}
