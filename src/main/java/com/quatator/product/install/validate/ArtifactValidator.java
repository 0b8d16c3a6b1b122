package com.quatator.product.install.validate;

import com.quatator.domXML.APDOMFactory;
import com.quatator.domXML.XMLValidator;
import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleStringUtils;
import com.quatator.product.Artifact;
import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceType;
import com.quatator.resource.XMLFileResource;
import com.quatator.shared.APException;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;

/**
 * The default (base) resource (artifact) validator.
 *
 */
public class ArtifactValidator {

    /**
     * Installer bundle key; its substitutions are, in order, the resource id, the XSD file name
     * and the underlying exception message.
     */
    private static final String IMPORT_ERROR_XML_VALIDATION = "import.error.XMLValidation";

    // The artifact.
    private final  Artifact artifact;
    // The resource type.
    private final ResourceType resourceType;

    /**
     * The constructor.
     * @param art The artifact.
     */
    public ArtifactValidator(final Artifact art) {

        artifact = art;
        // Read once here; getResourceType and the schema lookup use this captured type rather than
        // asking the artifact again.
        resourceType = artifact.getResourceType();
    }

    /**
     * Validate the artifact against its schema (for XML file resources) and optionally its content.
     * @param validateContent Indicate if {@link #validateContent()} should also be run.
     * @throws ResourceException Thrown if validation fails.
     */
    public final void validate(final boolean validateContent) throws ResourceException {

        // Validate the artifact (resource file) itself.
        final Resource resourceObject = artifact.getResource();

        // Only XML file resources get a schema check; every other resource goes straight to the
        // optional content check.
        if (resourceObject instanceof XMLFileResource) {

            // Validate against the XSD if one exists.
            validateAgainstSchema();
        }

        // Runs for any resource type, but only after the schema check passed, since a schema
        // failure has already thrown.
        if (validateContent) {

            // Do whatever else may be necessary.
            validateContent();
        }
    }

    /**
     * No schema name on the resource type means no check at all.
     */
    private void validateAgainstSchema() throws ResourceException {

        // Get the name as opposed to the URL of the scheme member of the resource type.
        final String schemaName = resourceType.getSchemaName();

        // Do we have a schema defined for this artifact?
        if (schemaName != null) {

            // Declared outside the try so the catch can name the XSD when the repository lookup
            // succeeded but a later step failed.
            APDOMFactory.DocumentRepositoryItem schemaInfo = null;

            // APException, JDOMException and IOException from any step here become a
            // ResourceException; an IllegalArgumentException is swallowed and the artifact passes.
            try {
                // Get schema info.
                schemaInfo = APDOMFactory.getDocumentRepositoryItem(schemaName);

                // Get the artifact entity.
                final Document artifactDoc = (Document) artifact.getMetaData();

                // Create a schema validator.
                final XMLValidator validator = new XMLValidator(schemaInfo);

                // Validate the entity against the schema.
                validator.validate(artifactDoc);
            } catch (APException | JDOMException | IOException exception) {

                // Used when getDocumentRepositoryItem itself threw, so schemaInfo was never
                // assigned.
                String associatedFileName = "unknown XSD file name";
                if (schemaInfo != null) {
                    associatedFileName = schemaInfo.getAssociatedFileName();
                }

                // Package up any exceptions so that the caller can properly handle the issue.
                throw new ResourceException(
                        ResourceBundleStringUtils.makeSubstitutions(
                                ILocaleConstants.INSTALLER_BUNDLE,
                                IMPORT_ERROR_XML_VALIDATION,
                                false,
                                artifact.getResource().getResourceId(),
                                associatedFileName,
                                exception.getMessage()), exception);

            } catch (IllegalArgumentException illegalArgException) {
                // An unknown schema reference is ignored.
            }
        }
    }

    /**
     * Validate the artifact(s) against any validation rules needed for the specific resource.
     * The default implementation here does nothing.  For successful
     * validation, this method just returns and on failure throw a ResourceException with an informative
     * message.
     * @throws ResourceException Thrown if validation fails.
     */
    protected void validateContent() throws ResourceException {

    }

    /**
     * Access the artifact.
     * @return The artifact.
     */
    public Artifact getArtifact() {

        return this.artifact;
    }

    /**
     * Access the resource type of the artifact.
     * @return The resource type.
     */
    public ResourceType getResourceType() {

        return this.resourceType;
    }
}
