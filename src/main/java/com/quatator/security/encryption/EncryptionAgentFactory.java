/*
 * Creates an encryption agent through GenericFactory, passing either the given property name
 * together with the built-in agent's class name, or the built-in class name alone, then gives the
 * agent this factory's encryption type; GenericFactory failures come back as
 * IllegalArgumentException.
 */
package com.quatator.security.encryption;

import com.quatator.factory.GenericFactory;
import com.quatator.shared.APException;

public class EncryptionAgentFactory {
  private final IEncryptionAgent.EncryptionType encryptionType;
  private final String propertyNameForClassNameOfImplementation;
  private static final String DEFAULT_ENCRYTION_AGENT_CLASS_NAME =
      "com.quatator.security.encryption.BuiltinEncryptionAgent";

  public EncryptionAgentFactory(IEncryptionAgent.EncryptionType encryptionType) {
    this(null, encryptionType);
  }

  public EncryptionAgentFactory(String propertyNameForClassNameOfImplementation, IEncryptionAgent.EncryptionType encryptionType) {
    this.propertyNameForClassNameOfImplementation = propertyNameForClassNameOfImplementation;
    this.encryptionType = encryptionType;
  }

  public IEncryptionAgent create() {
    try {
      IEncryptionAgent agent = null;
      if (propertyNameForClassNameOfImplementation != null) {
        agent = (IEncryptionAgent) GenericFactory.create(propertyNameForClassNameOfImplementation,
            DEFAULT_ENCRYTION_AGENT_CLASS_NAME);
      } else {
        agent = (IEncryptionAgent) GenericFactory.create(DEFAULT_ENCRYTION_AGENT_CLASS_NAME);
      }
      // For the built-in agent this also reads the cipher transformation property, so that
      // property must be set before create() is called, as processCommandLineArgs does.
      agent.setEncryptionType(encryptionType);
      return agent;
    } catch (APException apEx) {
      // The checked APException is wrapped in an unchecked exception, so callers have no checked
      // exception to handle.
      throw new IllegalArgumentException(apEx);
    }
  }
}
