package com.quatator.domXML.transform;

import com.quatator.domXML.widgets.LOBCode;
import com.quatator.product.Artifact;
import com.quatator.resource.CompiledResourceEntity;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceEntityKey;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceRepository;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * A transformer resource provider uses the generic resource repository for the
 * storage and retrieval of transformation objects.
 *
 */
public class TransformerResourceProvider extends ResourceProvider {

	/**
	 * The transformer map stores the transformers by name and by LOB/target
	 * format pair.
	 *
	 */
	private static final class TransformerMap implements IResourceDestroyer {

		/**
		 * Composite key of LOB and target format; two aggregators with the same pair are equal
		 * keys and collide.
		 */
		private static final class LOBKey {

			private final LOBCode lob;
			private final TargetFormat targetFormat;

			/**
			 * Constructor.
			 *
			 * @param lob
			 *            the LOB code for the transformer.
			 * @param targetFormat
			 *            the target format of the transformer.
			 */
			public LOBKey(final LOBCode lob, final TargetFormat targetFormat) {
				this.lob = lob;
				this.targetFormat = targetFormat;
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see java.lang.Object#hashCode()
			 *
			 */
			@Override
			public int hashCode() {
				// Must stay consistent with equals: both use exactly lob and targetFormat.
				return HashCodeCalculator.calculate(this.lob, this.targetFormat);
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see java.lang.Object#equals(java.lang.Object)
			 *
			 */
			@Override
			public boolean equals(final Object other) {
				if (other instanceof LOBKey) {
					if (other == this) {
						return true;
					}

					final LOBKey otherInstance = (LOBKey) other;

					return EqualityChecker.areEqual(this.lob, otherInstance.lob, this.targetFormat,
							otherInstance.targetFormat);
				}

				return false;
			}

		}

		/**
		 * The map wrapped by this class is keyed by the transformer's name.
		 */
		private final Map<String, TransformationAggregator> transformationsByName = new HashMap<>();

		/**
		 * The map wrapped by this class is keyed by the transformer's lob code.
		 */
		private final Map<LOBKey, TransformationAggregator> transformationsByLOB = new HashMap<>();

		/**
		 * Add the transformation to the map.
		 *
		 * @param transformer
		 *            the transformer to add to the map indexed by the unique
		 *            LOB/Target format pair.
		 *
		 * @return <code>null</code> if the add operation was successful, otherwise the pair that
		 *         prevented the operation.  The transformer name or a pair
		 *         representing the LOB Code and target format.
		 */
		public Object add(final TransformationAggregator transformer) {
			final TargetFormat targetFormat = transformer.getTargetFormat();

			final LOBKey lobKey = new LOBKey(transformer.getLob(), transformer.getTargetFormat());

			// ANY aggregators skip the LOB uniqueness check because they are never indexed by LOB,
			// so several may share one LOB.
			if (!targetFormat.equals(TargetFormat.ANY) && this.transformationsByLOB.containsKey(lobKey)) {
				return lobKey;
			}

			final String name = transformer.getName();

			// Names must be unique across all loaded resources. The LOB key is checked first, so a
			// clash on both is reported as the key.
			if (this.transformationsByName.containsKey(name)) {
				return name;
			}

			// Both checks run before either map changes, so a rejected aggregator leaves the map
			// untouched.
			if (!targetFormat.equals(TargetFormat.ANY)) {
				this.transformationsByLOB.put(lobKey, transformer);
			}

			this.transformationsByName.put(name, transformer);

			return null;
		}

		/**
		 * Finds the transformer with matching LOB/Target format.
		 *
		 * @param lob
		 *            the LOB to match.
		 * @param targetFormat
		 *            the target format to match.  Transformers with the target
		 *            format ANY are not indexed by LOB.
		 *
		 * @return the transformer associated with the LOB and target format.
		 */
		public TransformationAggregator get(final LOBCode lob, final TargetFormat targetFormat) {
			// A request with target format ANY never matches, because ANY aggregators are never
			// indexed here.
			return this.transformationsByLOB.get(new LOBKey(lob, targetFormat));
		}

		/**
		 * Finds the transformer with the matching name.
		 *
		 * @param name
		 *            the name of the transformer to match.
		 *
		 * @return the transformer with the matching name.
		 */
		public TransformationAggregator get(final String name) {
			return this.transformationsByName.get(name);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see com.quatator.shutdown.IResourceDestroyer#release()
		 *
		 */
		@Override
		public void release() throws APException {
			ApplicationShutdownOfficer.getApplicationShutdownOfficer().release(this.transformationsByName.values());
			this.transformationsByName.clear();
		}

	}

	/**
	 * Constructor.
	 */
	public TransformerResourceProvider() {
		super(ResourceType.TRANSFORMER);
	}

	/**
	 * Reads and loads transformer objects.
	 * <p>
	 * <b>The root element of the transformer configuration file can have
	 * multiple transformer elements</b>
	 * </p>
	 *
	 * @see com.quatator.resource.ResourceProvider#load(Resource[])
	 *
	 */
	@Override
	public Object load(final Resource[] resources) throws ResourceException {

		// A fresh map is built on every load and returned as the loaded value, which getMap later
		// retrieves from the repository.
		final TransformerMap transformerMap = new TransformerMap();

		for (final Resource resource : resources) {
			final Artifact artifact = getRelatedArtifact(resource);

			final Document resourceContent = (Document) resource.read();
			applyIdAttributes(resourceContent, resource);

			LOGGER.config("Loaded " + resource.getResourceId());

			// the base path for the transformers of the related artifact
			final Resource transformerPath = artifact.buildResource(ResourceType.TRANSFORMER, null);

			for (final Element transformer : resourceContent.getRootElement().getChildren("transformer")) {
				// Top-level elements default to the aggregator type; the cast throws
				// ClassCastException if one declares another type.
				final TransformationAggregator aggregator = (TransformationAggregator) TransformerFactory
						.create(transformer, transformerPath, TransformerType.aggregator);

				// One duplicate aborts the whole load, including resources already processed,
				// since the partial map is discarded.
				if (transformerMap.add(aggregator) != null) {
					throw new ResourceException(
							String.format(
									"A transformer configuration with the same LOB code of %s and target format of %s or the same name of %s has already been registered.",
									aggregator.getLob(), aggregator.getTargetFormat(), aggregator.getName()));
				}
			}
		}

		return transformerMap;
	}

	/**
	 * Gets the transformer map from the resource repository if it is there.
	 *
	 * @return the transformer map from the resource repository.
	 *
	 * @throws ResourceException if problems occur.
	 */
	private TransformerMap getMap() throws ResourceException {
		final ResourceRepository commonRepository = ResourceRepository.getRepository();

		return (TransformerMap) commonRepository.get(this);
	}

	/**
	 * Gets the <code>{@link IAPDataCollectionTransformer}</code> object with the supplied
	 * transformer name.
	 *
	 * @param transformerName
	 *            the identifiable name of the transformer.
	 *
	 * @return IAPDataCollectionTransformer
	 *
	 * @throws ResourceException
	 *             problems accessing the resource.
	 */
	public IAPDataCollectionTransformer getByName(final String transformerName) throws ResourceException {
		final TransformerMap transformerMap = getMap();

		// Returns null when no top-level transformer has this name; LinkTransformer checks for
		// that.
		return transformerMap.get(transformerName);

	}

	/**
	 * Gets the <code>{@link IAPDataCollectionTransformer}</code> object with the supplied lob.
	 *
	 * @param lob
	 *            the lob code.
	 * @param targetFormat
	 *            the target format to use in building the aggregator.
	 *
	 * @return the transformer object with the matching lob code.
	 *
	 * @throws ResourceException
	 *             problems occur.
	 */
	public IAPDataCollectionTransformer getByLOB(final LOBCode lob, final TargetFormat targetFormat) throws ResourceException {
		final TransformerMap transformerMap = getMap();

		// Returns null when no aggregator matches the pair; format ANY never matches.
		return transformerMap.get(lob, targetFormat);
	}

	@Override
	public Map<? extends ResourceEntityKey, ? extends CompiledResourceEntity> getCompiledResourceEntities() {
		return null;
	}

}
