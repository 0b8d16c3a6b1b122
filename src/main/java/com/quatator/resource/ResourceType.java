package com.quatator.resource;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;
import com.quatator.utils.text.StringUtilities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * ResourceType is an enumeration of resource types and the entities responsible
 * for dealing with them.
 *
 */
public class ResourceType {

	/**
	 * Path shared by the code list based resource types.
	 */
	private static final String CODELISTS = "codelists";

	/**
	 * Our tracker collection for our resource types.
	 */
	private static final Map<String, ResourceType> RESOURCE_TYPES_TRACKER = new HashMap<>();

	/**
	 * Each constant puts itself into RESOURCE_TYPES_TRACKER from its constructor. Static fields
	 * initialise in the order they are written, so the tracker must stay declared above these
	 * constants, or the first put would hit a null map.
	 */
	public static final ResourceType TDF = new ResourceType("tdf", XMLFileResource.class.getName(), "definitions", "Transactions", true, "transaction");
	public static final ResourceType PAGE_LIBRARY = new ResourceType("pageLibrary", XMLFileResource.class.getName(), "pagelibrary", "Page Libraries", true, "collection");
	public static final ResourceType VIEW = new ResourceType("view", XMLFileResource.class.getName(), "views", "Views", true, "views");
	/**
	 * OPTION_LIST, DYNAMIC_LIST_TEMPLATE and TOOLKIT_OPTION_LIST all share the CODELISTS path. A
	 * path does not identify a type; only the type string does.
	 */
	public static final ResourceType OPTION_LIST = new ResourceType("optionList", XMLFileResource.class.getName(), CODELISTS, "Lists", true, "codeListRef");
	public static final ResourceType DYNAMIC_LIST_TEMPLATE = new ResourceType("dynamicListTemplate", XMLFileResource.class.getName(), CODELISTS,
			"Dynamic Codelists", true, "dynamicListTemplates");
	public static final ResourceType CONNECTOR = new ResourceType("connector", XMLFileResource.class.getName(), "connectors", "Connectors", false, "connectors");
	public static final ResourceType DTR_BEHAVIOR = new ResourceType("behavior", XMLFileResource.class.getName(), "behaviors", "Behaviors", true,
			"transactionDefinitionBehavior");
	public static final ResourceType PDF_LAYOUT = new ResourceType("pdfLayout", XMLFileResource.class.getName(), "pdf_layouts", "PDF Layouts", false);
	public static final ResourceType XARC_RULE = new ResourceType("xarcRule", XMLFileResource.class.getName(), "xarcrules/rules", "Rules", true, "rule_file");
	public static final ResourceType XARC_REFERENCE = new ResourceType("xarcReference", XMLFileResource.class.getName(), "xarcrules/reference", "Lookup Tables",
			true);
	public static final ResourceType PROPERTY_FILE = new ResourceType("propertyFile", FileResource.class.getName(), "properties", "Properties", false);
	public static final ResourceType PDF = new ResourceType("pdf", FileResource.class.getName(), "pdf", "PDF", false);
	/**
	 * SFH has a null path and is built through ClassResource, so getPath() can return null and
	 * isXMLBased() is false.
	 */
	public static final ResourceType SFH = new ResourceType("sfh", ClassResource.class.getName(), null, "Special Field Helpers", false);
	/**
	 * This type has the same title as OPTION_LIST ("Lists"). Titles, and so toString(), cannot
	 * tell the two apart.
	 */
	public static final ResourceType TOOLKIT_OPTION_LIST = new ResourceType("toolkitOptionList", XMLFileResource.class.getName(), CODELISTS, "Lists", false);
	public static final ResourceType ACORD_TO_WORKITEM_MAP = new ResourceType("acordWorkItemMap", XMLFileResource.class.getName(), "acordtoworkitemmap",
			"Acord To WorkItem Map", true);
	public static final ResourceType WORK_ITEM_ASSISTANT = new ResourceType("workItemAssistant", XMLFileResource.class.getName(), "workitemassistant",
			"Work Item Assistant", true);
	public static final ResourceType TRANSFORMER = new ResourceType("transformer", XMLFileResource.class.getName(), "transformers", "Data Transformations", true);

	public static final ResourceType WORK_ITEM_ACTION_DEFINITION = new ResourceType("workItemActionDefinition", XMLFileResource.class.getName(), "workItemAction",
			"Work Item Action Defintions", true, "workItemActionDefinition");

	public static final ResourceType MENU_DEFINITION = new ResourceType("menuDefinition", XMLFileResource.class.getName(), "menu", "Menu Defintions", true,
			"menuDefinition");
	
	public static final ResourceType WORK_ITEM_STATUS = new ResourceType("workItemStatusDefinition", XMLFileResource.class.getName(), "workItemStatus",
			"Work Item Status Code Defintions", true, "workItemStatusDefinition");

	public static final ResourceType WORK_LIST_VIEW_DEFINITION = new ResourceType("workListView", XMLFileResource.class.getName(), "worklist",
			"Work List View Defintions", true, "workListViewDefinition");
	
	public static final ResourceType INDEX_MAPPING_DEFINITION = new ResourceType("indexMapping", XMLFileResource.class.getName(), "searchindexmap",
			"Index Mapping Defintions", true, "indexMapping");

	public static final ResourceType PDF_DEFINITION = new ResourceType("pdfDefinition", XMLFileResource.class.getName(), "pdf/definitions", "PDF definition", false);

	public static final ResourceType PDF_FORM = new ResourceType("pdfForm", FileResource.class.getName(), "pdf/forms", "PDF form", false);

	/**
	 * Contains a string representation of our type, which will be used by the
	 * XML configuration files to identify our type.
	 */
	private final String type;

	/**
	 * 
	 * Used to create instances of our resource.
	 */
	private final String resourceConcreteClassName;

	/**
	 * Used by implementations of ResourceProviders to store actual resources in
	 * the named path.
	 */
	private final String path;

	/**
	 * The display title of this resource type.
	 */
	private final String title;

	/**
	 * Determines if the resource is editable. Some resources that are
	 * interpreted in code may not be.
	 */
	private final boolean isEditable;

	/**
	 * The name of the corresponding schema,which can be used to find an
	 * instance of SchemaResource.
	 */
	private final String schemaName;


	/**
	 * @return the isEditable
	 */
	public boolean isEditable() {
		return this.isEditable;
	}

	/**
	 * Gets an instance based on the passed type.
	 * 
	 * @param type
	 *            The type value of the desired instance.
	 * @return The resource type instance.
	 */
	public static ResourceType getInstance(final String type) {
		// The lookup is an exact, case-sensitive match on the type string. An unknown or null type
		// throws instead of returning null.
		final ResourceType resourceType = RESOURCE_TYPES_TRACKER.get(type);
		if (resourceType == null) {
			throw new IllegalStateException("No resource type instance for passed type: '" + type + "'");
		}
		return resourceType;
	}

	/**
	 * Assigns the members and registers the instance in the tracker.
	 * 
	 * @param type
	 */
	protected ResourceType(final String type, final String resourceConcreteClassName, final String path, final String resourceTitle, final boolean isEditable,
			final String relatedSchemaName) {
		this.type = type;
		// The tracker is keyed by type. A later instance with the same type string, such as one
		// from a subclass, replaces the earlier entry, and equals() still treats the two as equal.
		RESOURCE_TYPES_TRACKER.put(type, this);
		this.resourceConcreteClassName = resourceConcreteClassName;
		this.path = path;
		this.title = resourceTitle;
		this.isEditable = isEditable;
		this.schemaName = relatedSchemaName;
	}

	/**
	 * @param type
	 * @param resourceConcreteClassName
	 * @param path
	 * @param resourceTitle
	 * @param isEditable
	 */
	protected ResourceType(final String type, final String resourceConcreteClassName, final String path, final String resourceTitle, final boolean isEditable) {
		this(type, resourceConcreteClassName, path, resourceTitle, isEditable, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object another) {
		// Equality and hashCode rest only on the type string, which is the same key the tracker
		// uses.
		if (another instanceof ResourceType) {
			if (this == another) {
				return true;
			}
			final ResourceType compareTo = (ResourceType) another;
			return this.type.equals(compareTo.type);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.type.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This returns the display title, not the type. Use getType() for anything passed back to
		// getInstance or getResourceTypes.
		return this.title;
	}

	/**
	 * Gets the value of the field 'type'.
	 * 
	 * @return the type.
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Creates a resource instance of the resource instance type for the invoking
	 * ResourceType instance.
	 */
	public Resource createResource() {
		try {
			// The instance is built by class name. The checked APException is rethrown unchecked,
			// so callers need no throws clause.
			return (Resource) GenericFactory.create(this.resourceConcreteClassName);
		} catch (final APException apException) {
			throw new IllegalArgumentException(apException);
		}
	}

	/**
	 * Builds a set of ResourceType instances representing the types referenced
	 * by resourceTypes parameter.
	 * 
	 * @param filterResourceTypesList
	 * @return
	 */
	public static Set<ResourceType> getResourceTypes(final String filterResourceTypesList) {
		// A null or empty filter, or exactly "all", returns every registered type. The result is a
		// fresh set, so callers may change it.
		if (StringUtilities.isEmpty(filterResourceTypesList) || "all".equals(filterResourceTypesList)) {
			return new HashSet<>(RESOURCE_TYPES_TRACKER.values());
		}

		final Set<ResourceType> resourceTypesForFilter = new HashSet<>();
		// Tokens are split on ';' or ',' and trimmed. For example, "tdf; view,pdf" gives {TDF,
		// VIEW, PDF}, and a repeated type collapses to one entry. "all" inside a list, or a blank
		// token such as "tdf; ;view", is unknown and throws, so no partial set is returned.
		final StringTokenizer parser = new StringTokenizer(filterResourceTypesList, ";,");
		while (parser.hasMoreTokens()) {
			final String resourceTypeValue = parser.nextToken().trim();
			final ResourceType resourceType = RESOURCE_TYPES_TRACKER.get(resourceTypeValue);
			if (resourceType == null) {
				throw new IllegalArgumentException("Unrecognized resource type of '" + resourceTypeValue + "'.");
			}
			resourceTypesForFilter.add(resourceType);
		}
		return resourceTypesForFilter;
	}

	/**
	 * Gets the value of the field 'path'.
	 * 
	 * @return the path.
	 */
	public String getPath() {
		return this.path;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * @return the schemaName
	 */
	public String getSchemaName() {
		return this.schemaName;
	}
	
	/**
	 * Returns true if the resource handles and stores the data as XML, false
	 * otherwise.
	 * 
	 * @return Returns true if the resource handles and stores the data as XML,
	 *         false otherwise.
	 */
	public boolean isXMLBased() {
		// This is an exact class-name match, so a FileResource, a ClassResource or any subclass of
		// XMLFileResource gives false.
		return (this.resourceConcreteClassName != null && this.resourceConcreteClassName.equals(XMLFileResource.class.getName()));
	}
}
