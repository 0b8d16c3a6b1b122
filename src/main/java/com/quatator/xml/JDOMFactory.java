package com.quatator.xml;

import com.quatator.pool.IPoolableObjectFactory;
import com.quatator.pool.ObjectPoolManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;

import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

 /**
 * This class manages JDOM runtime classes for processing XML.
 * <P> 
 * At a minimum, this class will maintain a pool of SAXBuilder objects for parsing XML.
 */
public final class JDOMFactory implements IResourceDestroyer {

	/**
	 * These keys only choose the builder kind in SAXBuilderObjectFactory. Any key other than the
	 * non-validating one yields a validating builder.
	 */
	private final static Integer NON_VALIDATING_SAXBUILDER_POOL_KEY = Integer.valueOf(1); 
	private final static Integer VALIDATING_SAXBUILDER_POOL_KEY = Integer.valueOf(2);

	/*
	 * Make a simple concurrent pool.
	 */
	private final ObjectPoolManager<Integer, SAXBuilder> saxBuilderPoolMgr = 
			new ObjectPoolManager<Integer, SAXBuilder>("SAXBuilder.Pool");
	
	/**
	 * Declared before SINGLETON so it is already set when the singleton is built.
	 */
	private static final SAXBuilderObjectFactory FACTORY = new SAXBuilderObjectFactory();

	/**
	 * Built and registered with the shutdown officer when the class loads, so the SAXBuilder pool
	 * is released at shutdown.
	 */
	private final static JDOMFactory SINGLETON = allocateJDOMFactory(); 
	
	private static JDOMFactory allocateJDOMFactory()
	{
		final JDOMFactory jdomFactory = new JDOMFactory();
		ApplicationShutdownOfficer.getApplicationShutdownOfficer().register( jdomFactory );
		return jdomFactory;	
	}

	/**
	 * Static object creation per application instance of this class.
	 * @return
	 * 	Singleton instance for the application.
	 */
	public static JDOMFactory get()
	{
		return SINGLETON;
	}
	
	/**
	 * Reserve a non-validating SAXBuilder from the pool.
	 * @return
	 * 			A non-validating SAXBuilder instance.
	 * @throws APException
	 * 			If the pool cannot supply an instance.
	 */
	public SAXBuilder reserveSAXBuilder() throws APException
	{
		// The key decides which pool the builder belongs to. It must be returned with
		// unreserveSAXBuilder or invalidateSAXBuilder, not the validating variants.
		return saxBuilderPoolMgr.reserve(NON_VALIDATING_SAXBUILDER_POOL_KEY, FACTORY);
	}	
	
	/**
	 * As above, but unreserve
	 * @param saxBuilder
	 * 			Instance of SAXBuilder previously checked out.
	 */
	public void unreserveSAXBuilder(final SAXBuilder saxBuilder)
	{
		saxBuilderPoolMgr.unreserve(NON_VALIDATING_SAXBUILDER_POOL_KEY, saxBuilder);
	}
	
	/**
	 * As above, but Invalidate
	 * @param saxBuilder
	 * 			Instance of SAXBuilder previously checked out.
	 */
	public void invalidateSAXBuilder(final SAXBuilder saxBuilder)
	{
		saxBuilderPoolMgr.invalidate(NON_VALIDATING_SAXBUILDER_POOL_KEY, saxBuilder);
	}
	
	/**
	 * Reserve an XSD validating SAXBuilder from the pool.
	 * @return
	 * 			An XSD validating SAXBuilder instance.
	 * @throws APException
	 * 			If the pool cannot supply an instance.
	 */
	public SAXBuilder reserveValidatingSAXBuilder() throws APException
	{
		// Must be returned with the matching validating unreserve or invalidate method.
		return saxBuilderPoolMgr.reserve(VALIDATING_SAXBUILDER_POOL_KEY, FACTORY);
	}	
	
	/**
	 * As above, but unreserve a Validating SAXBuilder.
	 * @param saxBuilder
	 * 			Instance of SAXBuilder previously checked out.
	 */	
	public void unreserveValidatingSAXBuilder(final SAXBuilder saxBuilder)
	{
		saxBuilderPoolMgr.unreserve(VALIDATING_SAXBUILDER_POOL_KEY, saxBuilder);
	}
	
	/**
	 * As above, but invalidate a Validating SAXBuilder.
	 * @param saxBuilder
	 * 			Instance of SAXBuilder previously checked out.
	 */	
	public void invalidateValidatingSAXBuilder(final SAXBuilder saxBuilder)
	{
		saxBuilderPoolMgr.invalidate(VALIDATING_SAXBUILDER_POOL_KEY, saxBuilder);
	}
	
	/**
	 * Method that performs application shutdown tasks.
	 * @throws APException
	 * 	If the management of pooled resources is not successful.
	 */
	@Override
	public void release() throws APException
	{
		saxBuilderPoolMgr.release();
	}	
	
	private static class SAXBuilderObjectFactory implements IPoolableObjectFactory<Integer,SAXBuilder>
	{
		@Override
		public SAXBuilder createNewPoolableObject(final Integer poolKey) throws APException
		{
			// Each builder is created once and then reused through the pool. A builder reserved
			// from the pool is held by one caller until it is returned.
			SAXBuilder saxBuilder = null;
			
			/*
			 * The non-validating case uses the default JAXP parser; the validating case
			 * uses the XSD validating reader.
			 */
			if(poolKey.equals(NON_VALIDATING_SAXBUILDER_POOL_KEY))
			{
				// Uses the default JAXP parser, which does no schema validation.
				saxBuilder = new SAXBuilder();
			}
			else // assume the validating case
			{
				// Used for processing XML content based on known schemas.
				saxBuilder = new SAXBuilder(XMLReaders.XSDVALIDATING);
			}
			
			// Reuse the underlying parser across builds.
            saxBuilder.setReuseParser( true );
			// Do not resolve external entities.
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Parameter entities are disabled as well as general ones, so neither kind of external
			// entity is resolved.
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return saxBuilder;
		}	
	}
	
}
