package com.quatator.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Creates instances of a standard JSON Object Mapper.  Object mappers are thread safe, 
 * immutable, and hence can be created once and re-used, so we do so.
 * 
 */
public final class ObjectMapperFactory {

    /**
     * Singleton instance of ObjectMapperFactory
     */
    private static final ObjectMapperFactory SINGLETON = new ObjectMapperFactory();
    
    /**
     * the object mapper instance (this is intended to be thread safe, so we
     * share the instance for all clients to use
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    
    /**
     * Get singleton instance of ObjectMapper Factory.
     * 
     * @return singleton instance
     */
    public static ObjectMapperFactory get() {
        // The single instance is built during class loading, so every caller gets the same factory
        // and therefore the same ObjectMapper.
        return SINGLETON;
    }
    
    
    /**
     * private constructor
     */
    private ObjectMapperFactory() {
        //nothing to do
    }
    
    
    /**
     * @return the (thread safe) object mapper instance
     */
    public ObjectMapper getObjectMapper() {
        // Every caller receives this same shared mapper, so changing its configuration changes
        // JSON handling for all users, including Serializer.
        return objectMapper;
    }
            
}
