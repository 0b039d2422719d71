/*
 * Empty marker interface; Policies looks up application policies by this type.
 */
package com.lge.octopus.policy;

public interface IPolicy {
}
