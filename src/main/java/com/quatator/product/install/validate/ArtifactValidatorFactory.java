package com.quatator.product.install.validate;

import com.quatator.factory.GenericFactory;
import com.quatator.product.Artifact;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;

import java.util.HashMap;
import java.util.Map;

/**
 * The factory class for creating a validator for the artifact (resource file).
 *
 *
 */
public final class ArtifactValidatorFactory {

    // Create the singleton.
    private static final ArtifactValidatorFactory SINGLETON = new ArtifactValidatorFactory();

    /**
     * Private Constructor. The enforcement of singleton.
     */
    private ArtifactValidatorFactory() {
        // Nothing
    }

    // Map resource type and validator class.
    private static final Map<ResourceType, String> VALIDATOR_MAP = loadValidatorMap();

    // Load the validator map.
    private static Map<ResourceType, String> loadValidatorMap() {

        // Only TDF has its own validator; every other type falls back to ArtifactValidator.
        // Classes are named as strings, so a missing class only surfaces as a ResourceException
        // from create.
        final Map<ResourceType, String> validatorMap = new HashMap<>();

        // Define all the supported validators.
        validatorMap.put(ResourceType.TDF, "com.quatator.trandef.TDFArtifactValidator");

        // Filled only during static initialization and never written afterwards, so create only
        // ever reads it.
        return validatorMap;
    }

    /**
     * Access the singleton.
     * @return The artifact validator factory singleton.
     */
    public static ArtifactValidatorFactory get() {

        return SINGLETON;
    }

    /**
     * Create the appropriate resource file validator based on its type.
     * @param artifact The artifact.
     * @return The artifact validator.
     * @throws ResourceException Thrown if an error occurs.
     */
    public ArtifactValidator create(final Artifact artifact) throws ResourceException {

        String validatorClassName = VALIDATOR_MAP.get(artifact.getResourceType());

        // The artifact is the sole constructor argument, so each mapped validator class must be
        // constructible from the artifact alone, as ArtifactValidator is.
        try {
            // Types absent from the map get the base validator, which checks the schema and
            // nothing else.
            if (validatorClassName == null) {

                // Default - use the base class.
                validatorClassName = ArtifactValidator.class.getName();
            }

            // Create and return the validator.
            return (ArtifactValidator)GenericFactory.create(
                    validatorClassName,
                    new Object[] { artifact });
        } catch (APException apException) {

            // Throw an exception.
            throw new ResourceException(apException);
        }
    }
}
