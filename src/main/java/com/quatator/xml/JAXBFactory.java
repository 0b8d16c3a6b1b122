/*
 * Hands out pooled JAXB Marshaller and Unmarshaller instances for a given bound class, building
 * them lazily from a third pool of JAXBContext objects. Callers reserve an instance for a class
 * and use it. They then hand it back with the matching unreserve method, or with invalidate when
 * it should not go back into circulation. Each public method wraps the class in a PoolKey, and
 * equality for that key depends only on the class name. The marshaller and unmarshaller factories
 * hold a context from the shared context pool only while they create an instance. A single
 * process-wide instance is built at class initialization and registered with the shutdown officer,
 * and its release shuts down all three pools.
 */
package com.quatator.xml;

import com.quatator.pool.IPoolableObjectFactory;
import com.quatator.pool.ObjectPoolManager;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.AppProperties;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

 /**
 * This class manages JAXB runtime classes for marshalling and unmarshalling.
 * <P> 
 * Pools of JAXBContext, Marshaller and Unmarshaller instances are kept per class.
 */
public final class JAXBFactory implements IResourceDestroyer {

    /**
     * Initialized once when the class loads, so the factory is created and registered exactly once
     * per class loader.
     */
    private final static JAXBFactory SINGLETON = allocateJAXBFactory(); 
	
	private static JAXBFactory allocateJAXBFactory()
	{
		// The arguments are the default maximum sizes for the context, marshaller and unmarshaller
		// pools, in that order.
		JAXBFactory jaxbFactory = new JAXBFactory(2, 20, 1);
		// The officer holds the factory as an IResourceDestroyer; release below is the hook that
		// interface exposes.
		ApplicationShutdownOfficer.getApplicationShutdownOfficer().register( jaxbFactory );
		return jaxbFactory;	
	}

	/**
	 * Static object creation per application instance of this class.
	 * @return
	 * 	Singleton instance for the application.
	 */
	public static JAXBFactory get()
	{
		return SINGLETON;
	}
	
	/**
	 * Pool key for one bound class. Equality and hash use only the class name, so Class objects
	 * with the same name from different class loaders select the same pool entry.
	 */
	private static final class PoolKey
	{
		private final Class<?> clazz;
		private final String className;
		
		private PoolKey(final Class<?> clazz)
		{
			this.clazz = clazz;
			// The name is computed once here because hashCode and equals read it on every pool
			// lookup.
			this.className = this.clazz.getName();
		}

		public Class<?> getClazz() {
			return clazz;
		}
		
		@Override
		public String toString()
		{
		    return "PoolKey [class=" + className + "]";
		}		

		@Override
		public int hashCode()
		{
		    return HashCodeCalculator.calculate(className);
		}
		
		@Override
		public boolean equals(final Object obj) 
		{
	        if (this == obj) 
	        {
	            return true;
	        }
	        
	        if (obj == null) 
	        {
	            return false;
	        }
	        
		    // An exact class comparison rather than instanceof; the class is final, so both give
		    // the same result.
		    if (getClass() != obj.getClass()) 
		    {
		        return false;
		    }
		    
		    final JAXBFactory.PoolKey other = (PoolKey) obj;

		    return EqualityChecker.areEqual(className, other.className);
		}		
	}      
	
	private static class JAXBContextObjectFactory implements IPoolableObjectFactory<PoolKey, JAXBContext> 
	{

		@Override
		public JAXBContext createNewPoolableObject(final PoolKey poolKey) throws APException 
		{
			try
			{
				// Builds a context bound to just this one class; marshallers and unmarshallers for
				// the same key derive from it.
				return JAXBContext.newInstance(poolKey.getClazz());
			}
			catch(final JAXBException jaxbException)
			{
				// Wraps the checked JAXBException in APException so that it fits the pool factory
				// contract.
				throw new APException(jaxbException);
			}
		}
	}
	
	private static final JAXBContextObjectFactory JAXBCONTEXT_FACTORY = new JAXBContextObjectFactory();
	
	private final ObjectPoolManager<PoolKey, JAXBContext> jaxbContextPoolMgr;
	private final ObjectPoolManager<PoolKey, Marshaller> marshallerPoolMgr;
	private final ObjectPoolManager<PoolKey, Unmarshaller> unmarshallerPoolMgr;
	
	private final MarshallerObjectFactory marshallerObjectFactory;
	private final UnmarshallerObjectFactory unmarshallerObjectFactory;
	
	private static final class MarshallerObjectFactory implements IPoolableObjectFactory<PoolKey, Marshaller> 
	{
		private final ObjectPoolManager<PoolKey, JAXBContext> jaxbContextPoolMgr;
		
		private MarshallerObjectFactory(final ObjectPoolManager<PoolKey, JAXBContext> jaxbContextPoolMgr)
		{
			this.jaxbContextPoolMgr = jaxbContextPoolMgr;
		}
		
		@Override
		public Marshaller createNewPoolableObject(final PoolKey poolKey) throws APException 
		{
			JAXBContext context = null;
			
			try
			{
				// Passes the context factory so the context pool can build a context for this key
				// when it needs one.
				context = jaxbContextPoolMgr.reserve(poolKey, JAXBCONTEXT_FACTORY);
				return context.createMarshaller();
			}
			catch(final JAXBException jaxbException)
			{
				throw new APException(jaxbException);
			}
			finally
			{
				// Runs even when createMarshaller throws, so the context is always handed back. If
				// reserve itself failed, context is still null and null is what gets unreserved.
				jaxbContextPoolMgr.unreserve(poolKey, context);
			}
		}
	}
	
	private static final class UnmarshallerObjectFactory implements IPoolableObjectFactory<PoolKey, Unmarshaller> 
	{
		private final ObjectPoolManager<PoolKey, JAXBContext> jaxbContextPoolMgr;
		
		private UnmarshallerObjectFactory(final ObjectPoolManager<PoolKey, JAXBContext> jaxbContextPoolMgr)
		{
			this.jaxbContextPoolMgr = jaxbContextPoolMgr;
		}
		
		@Override
		public Unmarshaller createNewPoolableObject(final PoolKey poolKey) throws APException 
		{
			JAXBContext context = null;
			
			try
			{
				context = jaxbContextPoolMgr.reserve(poolKey, JAXBCONTEXT_FACTORY);
				return context.createUnmarshaller();
			}
			catch(final JAXBException jaxbException)
			{
				throw new APException(jaxbException);
			}
			finally
			{
				// Same hand-back rule as in the marshaller factory.
				jaxbContextPoolMgr.unreserve(poolKey, context);
			}
		}
	}
	
	/**
	 * Constructor
	 */
	public JAXBFactory(final int defaultMaxJAXBContextPoolSize, 
			final int defaultMaxMarshallerPoolSize, 
			final int defaultMaxUnmarshallerPoolSize) 
	{
		jaxbContextPoolMgr = new ObjectPoolManager<PoolKey, JAXBContext>(defaultMaxJAXBContextPoolSize, 
				"JAXBContext.Pool");
		
		marshallerPoolMgr = new ObjectPoolManager<PoolKey, Marshaller>(defaultMaxMarshallerPoolSize, 
				"JAXBMarshaller.Pool");
		
		unmarshallerPoolMgr = new ObjectPoolManager<PoolKey, Unmarshaller>(defaultMaxUnmarshallerPoolSize, 
				"JAXBUnmarshaller.Pool");
		
		marshallerObjectFactory = new MarshallerObjectFactory(jaxbContextPoolMgr);
		
		unmarshallerObjectFactory = new UnmarshallerObjectFactory(jaxbContextPoolMgr);
	}
	
	public Marshaller reserveMarshaller(final Class<?> clazz) throws APException
	{
		// A fresh key per call works because lookups compare class names, not key identity.
		final PoolKey poolKey = new PoolKey(clazz);
		return marshallerPoolMgr.reserve(poolKey, marshallerObjectFactory);
	}	
	
	public void unreserveMarshaller(final Class<?> clazz, final Marshaller marshaller)
	{
		final PoolKey poolKey = new PoolKey(clazz);
		marshallerPoolMgr.unreserve(poolKey, marshaller);
	}	
	
	/**
	 * Use this instead of unreserveMarshaller when the instance should not return to the pool, for
	 * example after a marshalling failure.
	 */
	public void invalidateMarshaller(final Class<?> clazz, final Marshaller marshaller)
	{
		final PoolKey poolKey = new PoolKey(clazz);
		marshallerPoolMgr.invalidate(poolKey, marshaller);
	}	
	
	public Unmarshaller reserveUnmarshaller(final Class<?> clazz) throws APException
	{
		final PoolKey poolKey = new PoolKey(clazz);
		return unmarshallerPoolMgr.reserve(poolKey, unmarshallerObjectFactory);
	}	
	
	public void unreserveUnmarshaller(final Class<?> clazz, final Unmarshaller unmarshaller)
	{
		final PoolKey poolKey = new PoolKey(clazz);
		unmarshallerPoolMgr.unreserve(poolKey, unmarshaller);
	}	
	
	public void invalidateUnmarshaller(final Class<?> clazz, final Unmarshaller unmarshaller)
	{
		final PoolKey poolKey = new PoolKey(clazz);
		unmarshallerPoolMgr.invalidate(poolKey, unmarshaller);
	}	
	
	public String getStatistics()
	{
		final StringBuilder stats = new StringBuilder();
		// Output order is context, marshaller, then unmarshaller pool, each followed by the
		// application line break.
		stats.append(jaxbContextPoolMgr.getStatistics());
		stats.append(AppProperties.LINE_BREAK);
		stats.append(marshallerPoolMgr.getStatistics());
		stats.append(AppProperties.LINE_BREAK);
		stats.append(unmarshallerPoolMgr.getStatistics());
		stats.append(AppProperties.LINE_BREAK);
		return stats.toString();
	}
	
	/**
	 * Method that performs application shutdown tasks.
	 * @throws APException
	 * 	If the management of pooled resources is not successful.
	 */
	@Override
	public void release() throws APException
	{
		// The context pool is released first; the marshaller and unmarshaller pools follow, even
		// though their factories draw on it.
		jaxbContextPoolMgr.release();
		marshallerPoolMgr.release();
		unmarshallerPoolMgr.release();
	}
	
}
