package MitaRex.Persistence.EntityAgent;

import java.lang.instrument.Instrumentation;

/**
 * 
 * Java agent entry point that plugs in the entity transformer. The transformer
 * instruments entity classes for implementing the following features:
 * <ul>
 * <li>Lazily fetching values from database.
 * </ul>
 */
public class EntityAgent {

  /**
   * Runs before main under -javaagent; every class loaded afterwards passes through the
   * transformer.
   */
  public static void premain(String agentArgs, Instrumentation instrumentation) {
    instrumentation.addTransformer(new EntityTransformer());
  }
}
