package com.quatator.resource;

/**
 * Provides the resource type for custom resources that are registered
 * in product artifact files and have no framework resource type enum.
 */
public interface ICustomResourceTypeProvider {

    /**
     * Get the "enum-like instance" resource type, that references a 
     * custom framework resource type. 
     */
    ResourceType get();
}
