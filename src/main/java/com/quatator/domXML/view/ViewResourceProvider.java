package com.quatator.domXML.view;

import com.quatator.resource.Resource;
import com.quatator.resource.ResourceException;
import com.quatator.resource.ResourceProvider;
import com.quatator.resource.ResourceType;
import com.quatator.shared.APException;
import com.quatator.version.VersionNumber;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * The resource provider of the VIEW type. It compiles the views of each views file into the
 * {@link ViewRepository} that {@link ViewRepository#get()} returns, each under the key
 * "artifactId:viewId" and the file's version.
 */
public class ViewResourceProvider extends ResourceProvider {

    /**
     * Constructor.
     */
    public ViewResourceProvider() {
        super(ResourceType.VIEW);
    }

    @Override
    public Object load(final Resource[] resources) throws ResourceException {
        final ViewRepository repository = new ViewRepository();
        for (final Resource resource : resources) {
            final Document views = (Document) resource.read();
            final VersionNumber version = resource.getVersionNumber() != null ? resource.getVersionNumber() : VersionNumber.getDefaultVersion();
            for (final Element viewElement : views.getRootElement().getChildren("view")) {
                try {
                    final IView view = ViewFactory.get().create(viewElement);
                    repository.add(new ViewKey(resource.getArtifactId(), view.getId(), version), view, resource);
                } catch (final APException exception) {
                    throw new ResourceException(exception);
                }
            }
        }
        return repository;
    }
}
