package com.quatator.domXML.transform;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.widgets.LOBCode;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.shared.APException;
import com.quatator.shutdown.ApplicationShutdownOfficer;
import com.quatator.shutdown.IResourceDestroyer;
import com.quatator.utils.PerfObject;
import com.quatator.utils.PerfObjectCollector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * The transformation aggregator executes a sequence of transformation steps where
 * each step itself may be an aggregated transformation (recursive), a Java executable
 * unit, any other resource derived from the {@link BaseTransformer} abstract class.
 * <p>
 * The class itself can be loaded as a normal resource and references in system wide
 * transformations.  The transformer aggregates other steps to enable modular transformations.
 * </p>
 * <p>
 * The underlying collection used for the aggregated steps is the Java {@link ArrayList}
 * class.
 * </p>
 *
 */
public class TransformationAggregator extends BaseTransformer implements IResourceDestroyer {

	private static final long serialVersionUID = 8406231491066357434L;

	/**
	 * Transient, so it is not written during serialization.
	 */
	private final transient TargetFormat targetFormat;
	private final LOBCode lob;

	private final List<BaseTransformer> steps = new ArrayList<>();

	/**
	 * The transformer constructor.
	 *
	 * @param transformerElement
	 *            the XML Element containing the basic information to create the transformer.
	 * @param transformerPath
	 *            the base path for the transformer path (for creation of the
	 *            transformer path).
	 *
	 * @throws ResourceException
	 *             problems initializing.
	 */
	public TransformationAggregator(final Element transformerElement, final Resource transformerPath)
			throws ResourceException {
		super(transformerElement, transformerPath);

		// Defaults to ACORDStandard when the configuration omits the targetFormat attribute.
		this.targetFormat = TargetFormat.valueOf(
				transformerElement.getAttributeValue("targetFormat", TargetFormat.ACORDStandard.name()));

		// Together with the target format this forms the lookup key in
		// TransformerResourceProvider, unless the format is ANY.
		this.lob = LOBCode.getLOBType(transformerElement.getAttributeValue("lob"));

		// Steps run in document order. A step without a type attribute is created as XSLT, and an
		// aggregator step nests its own steps recursively.
		for(final Element transformerStep : transformerElement.getChildren("step")) {
			this.steps.add(TransformerFactory.create(transformerStep, transformerPath, TransformerType.XSLT));
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.domXML.transform.IAPDataCollectionTransformer#transform(com.quatator.domXML.APDataCollection,
	 *      com.quatator.domXML.transform.TargetFormat,
	 *      org.jdom2.Element)
	 *
	 */
	@Override
	public void transform(final APDataCollection dataCollection, final TargetFormat targetFormat,
			final Element customParameters) throws APDataCollectionTransformationException {

		final PerfObject mainPerfObject = PerfObjectCollector.startNew(getName() + ".aggregator_transform");

		try {
			for (final BaseTransformer transformer : this.steps) {
				final PerfObject transformerPerfObject = PerfObjectCollector
						.startNew(transformer.getName() + ".transform");
				// All steps work on the same data collection, so each sees the previous step's
				// output. The caller's target format is forwarded, but null is always passed for
				// custom parameters.
				transformer.transform(dataCollection, targetFormat, null);
				transformerPerfObject.stop();
			}
		}
		finally {
			// The overall timer is stopped even when a step throws.
			mainPerfObject.stop();
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.domXML.transform.BaseTransformer#toString()
	 *
	 */
	@Override
	public String toString() {
		final StringBuilder stateAsString = new StringBuilder(super.toString());
		stateAsString.append(", target format: ");
		stateAsString.append(this.targetFormat);

		stateAsString.append(" { ");
		for (final BaseTransformer step : this.steps) {
			stateAsString.append(step.toString());
			stateAsString.append(' ');
		}
		stateAsString.append("}");

		return stateAsString.toString();
	}

	/**
	 * Returns the target format of the transformer.
	 *
	 * @return the target format of the transformer.
	 */
	public TargetFormat getTargetFormat() {
		return this.targetFormat;
	}

	/**
	 * Returns the LOB code of the transformer.
	 *
	 * @return the LOB of the transformer.
	 */
	public LOBCode getLob() {
		return this.lob;
	}

	/**
	 * Returns the individual transformation steps the aggregator is comprised
	 * of.
	 *
	 * @return the steps
	 */
	public List<BaseTransformer> getSteps() {
		// Returns the live list, so changes made by the caller affect later runs.
		return this.steps;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.quatator.shutdown.IResourceDestroyer#release()
	 *
	 */
	@Override
	public void release() throws APException {
		// Steps are handed to the shutdown officer before the list is emptied, so a second call
		// releases nothing.
		ApplicationShutdownOfficer.getApplicationShutdownOfficer().release(this.steps);
		this.steps.clear();

	}

	/**
	 * The object's serialization handler.
	 *
	 * @param stream
     *            the output stream for the serialization operation.
	 *
	 * @throws IOException 
	 */
    private void writeObject(final ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

	/**
	 * The object's deserialization handler.
	 *
	 * @param stream
	 *            the input stream for the deserialization operation.
	 *
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

}
