package com.quatator.xpath;

import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;

import org.jdom2.Namespace;

/**
 * Represents a qualified XML name.
 * 
 */
public final class QualifiedName{
	
	/**
	 * Together with ns, this is the only state compared by equals and hashCode, so instances work
	 * as keys in XPathVariables.
	 */
	private final String localName;
	private final Namespace ns;
	
	/**
	 * Constructor.
	 * @param localName
	 * @param ns
	 */
	public QualifiedName(String localName, Namespace ns) {
		super();
		this.localName = localName;
		this.ns = ns;
	}
	
	/**
	 * Constructor. Assumes the default namespace {@link IXPathConstants#QUATATOR_NS}.
	 * @param localName
	 */
	public QualifiedName(String localName) {
		this(localName, IXPathConstants.QUATATOR_NS);
	}


	/**
	 * @return the localName
	 */
	public String getLocalName() {
		return localName;
	}


	/**
	 * @return the ns
	 */
	public Namespace getNamespace() {
		return ns;
	}


	@Override
	public String toString() {
		return "QualifiedName [localName=" + this.localName + ", ns=" + this.ns + "]";
	}
	
	/**
	 * 
	 * @param qualifiedName to parse.
	 * @return the parsed qualified name.
	 */
	public static QualifiedName parse(String qualifiedName) {
		QualifiedName retVal;
		// Only the first colon splits, so "a:b:c" gives prefix "a" and local name "b:c". A prefix
		// that is not registered resolves to Namespace.NO_NAMESPACE rather than failing. A name
		// with no colon gets QUATATOR_NS.
		int colonPos = qualifiedName.indexOf(':');
		if (colonPos > -1) {
			String prefix = qualifiedName.substring(0, colonPos);
			retVal = new QualifiedName(qualifiedName.substring(colonPos+1), XPathFactory.getNamespace(prefix));
		} else {
			retVal = new QualifiedName(qualifiedName);
		}
		return retVal;
	}
	
	@Override
	public int hashCode() {
		// Uses the same two fields as equals so that equal names always hash alike.
		return HashCodeCalculator.calculate(this.localName, this.ns);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QualifiedName other = (QualifiedName) obj;
		return EqualityChecker.areEqual(this.localName, other.localName, 
				this.ns, other.ns);
	}
	
}
