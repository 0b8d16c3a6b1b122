/*
 * Holds one search hit: the artifact it came from, the entity type, and optionally the entity key
 * and compiled entity. Equality ignores the compiled entity and treats a missing key on either
 * side as a wildcard; hashing uses only the artifact, which equal results always share.
 */
package com.quatator.product.searching;

import com.quatator.key.MultiPartKey;
import com.quatator.product.Artifact;
import com.quatator.product.EntityType;

public class Result {

    private final Artifact artifact;
    private final EntityType entityType;
    private final MultiPartKey entityKey;
    private final Object compiledEntity;
    
    /**
     * The shorter constructors chain here, passing null for the key and compiled entity they lack.
     */
    public Result(Artifact artifact, EntityType entityType, MultiPartKey entityKey, Object compiledEntity) {
        this.artifact = artifact;
        this.entityKey = entityKey;
        this.entityType = entityType;
        this.compiledEntity = compiledEntity;
    }

    public Result(Artifact artifact, EntityType entityType, MultiPartKey entityKey) {
        this(artifact, entityType, entityKey, null);
    }
    
    public Result(Artifact artifact, EntityType entityType) {
        this(artifact, entityType, null);
    }
    
    public Artifact getArtifact() {
        return artifact;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public MultiPartKey getEntityKey() {
        return entityKey;
    }

    /**
     * Key and compiled entity are appended only when present, so a Result with no key prints just
     * the artifact and entity type.
     */
    @Override
    public String toString() {
        StringBuilder stateAsString = new StringBuilder();
        stateAsString.append("Search result: { artifact: ");
        stateAsString.append(artifact);
        stateAsString.append(", entity type: ");
        stateAsString.append(entityType);
        if (entityKey != null) {
            stateAsString.append(", entity key: ");
            stateAsString.append(entityKey);
        }
        if (compiledEntity != null) {
            stateAsString.append(", compiled entity: ");
            stateAsString.append(compiledEntity);
        }        
        stateAsString.append("}");
        return stateAsString.toString();
    }
    
	@Override
	public int hashCode() {
		return artifact.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Artifact and entity type must be non-null, as they are called directly. Example: results
		// with the same artifact and type, one keyed K and one unkeyed, are equal, but ones keyed
		// K1 and K2 are not.
		if (other instanceof Result) {
			Result otherResult = (Result) other;
			boolean areEqual = artifact.equals(otherResult.artifact);
			if (areEqual) {
				areEqual = entityType.equals(otherResult.entityType);
			}
			if (areEqual && entityKey != null && otherResult.entityKey != null) {
				areEqual = entityKey.equals(otherResult.entityKey);
			}
			return areEqual;
		} else {
			return false;
		}
	}

    public Object getCompiledEntity() {
        return compiledEntity;
    }
    
}
