/*
 * Static entry points that build an EntityManagerFactoryImpl from a persistence XML file, a unit
 * name, an optional map of overriding properties and an optional second class loader. The shorter
 * overloads pass null for what they omit or call a constructor without it.
 */
package MitaRex.Persistence;

import java.io.File;
import java.util.Map;

public class Persistence {

	public static EntityManagerFactory createEntityManagerFactory( final String persistenceUnit ) {
		// Reads the configuration from the fixed relative path src/META-INF/jtpl.xml, which File
		// resolves against the process working directory.
		return new EntityManagerFactoryImpl( new File( "src/META-INF/jtpl.xml" ), persistenceUnit, null );
	}

	public static EntityManagerFactory createEntityManagerFactory( final File persistence, final String persistenceUnit, final ClassLoader secClassLoader ) {
		return new EntityManagerFactoryImpl( persistence, persistenceUnit, null, secClassLoader );
	}

	public static EntityManagerFactory createEntityManagerFactory( final File persistence, final String persistenceUnit ) {
		return new EntityManagerFactoryImpl( persistence, persistenceUnit, null, null );
	}

	public static EntityManagerFactory createEntityManagerFactory( final File persistence, final String persistenceUnit, final Map map ) {
		return new EntityManagerFactoryImpl( persistence, persistenceUnit, map );
	}

	public static EntityManagerFactory createEntityManagerFactory( final File persistence, final String persistenceUnit, final Map map, final ClassLoader secClassLoader ) {
		return new EntityManagerFactoryImpl( persistence, persistenceUnit, map, secClassLoader );
	}
}
