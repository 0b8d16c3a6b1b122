package com.quatator.rest;

import com.quatator.utils.EqualityChecker;
import com.quatator.utils.HashCodeCalculator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class represents a link in ATOM 1.0 standard.
 * 
 */
@XmlRootElement
public final class AtomLink implements Cloneable {
    
    /**
     * link rel type
     */
    private  String rel;
    
    /**
     * actual link differentiator
     */
    private  String href;
    
    /**
     * A collection of names that are parameters to the link for additional
     * identification/security information
     */
    private Collection<String> parameters;
    
    /**
     * standard link name for json rep
     */
    public static final String LINK = "link";
    
    /**
     * Creates a link with the specified data
     * @param rel the link type
     * @param href the link id
     * @param parameters the parameter list
     */
    public AtomLink( final String rel, final String href, 
        Collection<String> parameters ) {
        
        // The caller's collection is stored as given, not copied, so later changes the caller
        // makes to it also change this link's parameters.
        this.rel = rel;
        this.href = href;
        this.parameters = parameters;
    }
    
    
    /**
     * Creates a link with the specified data and empty parameter list
     * @param rel the link type
     * @param href the link id
     */
    public AtomLink( final String rel, final String href ) {
        // Each link made this way gets its own empty ParameterNames, so such links never share one
        // parameter set.
        this( rel, href, new ParameterNames() );
    }
    
    /**
     * Creates a link with default type of 'self' and no parameters
     * @param href the link id
     */
    public AtomLink( final String href ) {
        this( "self", href );
    }
    
    /**
     * Creates a link with default type of 'self' and specified parameter list
     * @param href the link id
     * @param parameters the parameter list
     */
    public AtomLink( final String href,
            Collection<String> parameters ) {
        this( "self", href, parameters );
    }
    
    /**
     * JAXB link constructor
     */
    public AtomLink() {
        // The JAXB path ends up with rel "self", a null href and an empty parameter set, which the
        // setters fill in afterwards.
        this( null );
    }
    
    /**
     * @return the rel
     */
    @XmlAttribute(name="rel")
    @JsonProperty("rel")
    public String getRel() {
        return rel;
    }
    
    /**
     * @return the href
     */
    @XmlAttribute(name="href")
    @JsonProperty("href")
    public String getHref() {
        return href;
    }
    
    /**
     * @return the parameters
     */
    @XmlElementWrapper(name="parameters")
    @XmlElements( { @XmlElement( name="parameter", type=String.class )
    } )
    @JsonProperty("parameters")
    public Collection<String> getParameters() {
        return parameters;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AtomLink [rel=" + rel + ", href=" + href
                + ", parameters=" + parameters + "]";
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only href and rel feed the hash. Parameters are left out, which keeps the hash
        // consistent with equals because equal links always match on href and rel.
        return HashCodeCalculator.calculate( href, rel );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( final Object other ) {

        if ( other instanceof AtomLink ) {
            final AtomLink item = ( AtomLink )other;
            boolean equals = EqualityChecker.areEqual( href, item.href,
                    rel, item.rel );
            if ( equals ) {
                // If only one side has null parameters the result is false; when both sides are
                // null the parameters count as equal.
                if ( (item.parameters != null) &&
                        (parameters != null) ) {
                    // Parameters are compared as sets, so order and duplicates are ignored: ["a",
                    // "b", "a"] equals ["b", "a"].
                    final Set<String> ourParameterNames = new HashSet<String> (
                            parameters);
                    final Set<String> theirParameterNames = 
                        new HashSet<String>(  item.parameters );
                    equals = EqualityChecker.areEqual( ourParameterNames,
                            theirParameterNames );
                } else {
                    equals = (item.parameters == null) && (parameters == null);
                }
            }
            return equals;
        }
        return false;
        
    }

    /**
     * @param rel the rel to set
     */
    public void setRel( String rel ) {
        this.rel = rel;
    }
    
    /**
     * @param href the href to set
     */
    public void setHref( String  href ) {
        this.href = href;
    }
    
    /**
     * @param parameters the parameters to set
     */
    public void setParameters( Collection<String> parameters ) {
        this.parameters = parameters;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow, so the clone and the original share one parameters collection.
        return super.clone();
    }
    
}
