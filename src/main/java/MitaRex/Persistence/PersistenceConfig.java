/*
 * Builds the connection and mapping settings for one persistence unit. It starts from built-in
 * defaults, overwrites them with the unit's property elements from the XML file, then overwrites
 * them again with any entries of a caller's map. The XML pass also gathers the unit's class names
 * into a list read through getClasses. The XML and the map use the same names, and any other name
 * stops construction with an UnsupportedOperationException.
 */
package MitaRex.Persistence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class PersistenceConfig {

	/**
	 * Names accepted both as the name attribute of an XML property and as keys of the override
	 * map; both passes compare with equals, so case must match exactly.
	 */
	private static final String SERVER_NAME = "ServerName";
	private static final String SERVER_ADDRESS = "ServerAddress";
	private static final String DATABASE = "Database";
	private static final String USER = "User";
	private static final String PASSWORD = "Password";
	private static final String TRANSACTION_TYPE = "TransactionType";
	private static final String SESSION_TYPE = "SessionType";
	private static final String MAX_DEF_CACHE_SIZE = "MaxDefCacheSize";

	private String serverName;
	private String serverAddress;
	private String database;
	private String user;
	private String password;
	private int transactionType;
	private int sessionType;
	private ClassLoader classLoader;
	private int maxDefCacheSize;
	/**
	 * Class names in document order, appended by every matching unit, so two matching units
	 * contribute both lists.
	 */
	private Collection classList = new ArrayList();

	PersistenceConfig( File persistence, String persistenceUnit, Map map, ClassLoader secClassLoader ) {
		// A null file is rejected before any default is set.
		if ( persistence == null ) {
			throw new MissingResourceException( "Couldn't load persistence configuration", "PersistenceConfig", null );
		}

		// Order matters: XML values come first, then map entries, so a map key such as User
		// replaces what the file gave.
		loadXML( persistence, persistenceUnit );
		this.classLoader = secClassLoader;
		override( map );
	}

	private void loadXML( File persistence, String persistenceUnit ) {
		
		// Defaults stay for any setting the matching units do not name, and for all settings when
		// no unit matches.
		this.serverName = "FAIRCOMS";
		this.serverAddress = "localhost";
		this.database = "ctreeSQL";
		this.user = "ADMIN";
		this.password = "ADMIN";
		this.transactionType = 0;
		this.sessionType = 2;
		this.maxDefCacheSize = 100;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs out of the configuration parsing
		try {
			dbFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			dbFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		}
		catch ( ParserConfigurationException ex ) {
			// A parser that rejects one of these features is only logged, and parsing goes on
			// without it.
			Logger.getLogger( PersistenceConfig.class.getName() ).log( Level.SEVERE, null, ex );
		}
		dbFactory.setXIncludeAware( false );
		dbFactory.setExpandEntityReferences( false );
		DocumentBuilder dBuilder = null;
		try {
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch ( ParserConfigurationException ex ) {
			Logger.getLogger( PersistenceConfig.class.getName() ).log( Level.SEVERE, null, ex );
			throw new RuntimeException( "Couldn't create the persistence configuration parser", ex );
		}
		Document doc = null;
		// Parse and read failures are logged and rethrown unchecked with the file in the message,
		// so a missing or malformed file ends construction.
		try {
			doc = dBuilder.parse( persistence );
		}
		catch ( SAXException ex ) {
			Logger.getLogger( PersistenceConfig.class.getName() ).log( Level.SEVERE, null, ex );
			throw new RuntimeException( "Couldn't read persistence configuration " + persistence, ex );
		}
		catch ( IOException ex ) {
			Logger.getLogger( PersistenceConfig.class.getName() ).log( Level.SEVERE, null, ex );
			throw new RuntimeException( "Couldn't read persistence configuration " + persistence, ex );
		}
		// Merges adjacent text nodes, so each class name sits in a single first child, which the
		// read below takes.
		doc.getDocumentElement().normalize();

		NodeList nList = doc.getElementsByTagName( "persistence-unit" );

		for ( int temp = 0; temp < nList.getLength(); temp++ ) {

			Node nNode = nList.item( temp );

			if ( nNode.getNodeType() == Node.ELEMENT_NODE ) {

				Element eElement = ( Element ) nNode;

				// && binds tighter than ||, so with a null or empty requested unit a unit with no
				// name attribute matches (getAttribute returns an empty string when the attribute
				// is absent); otherwise only an exact name match counts. Example: requesting ""
				// reads <persistence-unit> but skips <persistence-unit name="main">.
				if ( ( persistenceUnit == null || persistenceUnit.isEmpty() ) && eElement.getAttribute( "name" ).isEmpty()
						|| eElement.getAttribute( "name" ).equals( persistenceUnit ) ) {

					// This is a descendant search, so class elements nested deeper inside the unit
					// are collected too.
					NodeList nList1 = eElement.getElementsByTagName( "class" );

					for ( int temp1 = 0; temp1 < nList1.getLength(); temp1++ ) {
						Node nNode1 = nList1.item( temp1 );
						if ( nNode1.getNodeType() == Node.ELEMENT_NODE ) {

							Element e1Element = ( Element ) nNode1;
							NodeList nodeList = e1Element.getChildNodes();

							// Takes the value of the first child, the text of
							// <class>pkg.Name</class>, as written and without trimming.
							classList.add( nodeList.item( 0 ).getNodeValue() );
						}
					}

					// Only the first properties element of the unit is read; a unit without one keeps
					// the defaults.
					Element properties = ( Element ) eElement.getElementsByTagName( "properties" ).item( 0 );
					if ( properties == null ) {
						// Goes on to the next unit; the classes of this unit are already kept even
						// though it has no properties to read.
						continue;
					}
					nList1 = properties.getElementsByTagName( "property" );
					for ( int temp1 = 0; temp1 < nList1.getLength(); temp1++ ) {
						Node nNode1 = nList1.item( temp1 );
						if ( nNode1.getNodeType() == Node.ELEMENT_NODE ) {

							Element e1Element = ( Element ) nNode1;
							// Each property overwrites the current value, so a later property or a
							// later matching unit wins for the same name.
							if ( e1Element.getAttribute( "name" ).equals( SERVER_NAME ) ) {
								serverName = e1Element.getAttribute( "value" );
							}
							else if ( e1Element.getAttribute( "name" ).equals( SERVER_ADDRESS ) ) {
								serverAddress = e1Element.getAttribute( "value" );
							}
							else if ( e1Element.getAttribute( "name" ).equals( DATABASE ) ) {
								database = e1Element.getAttribute( "value" );
							}
							else if ( e1Element.getAttribute( "name" ).equals( USER ) ) {
								user = e1Element.getAttribute( "value" );
							}
							else if ( e1Element.getAttribute( "name" ).equals( PASSWORD ) ) {
								password = e1Element.getAttribute( "value" );
							}
							else if ( e1Element.getAttribute( "name" ).equals( TRANSACTION_TYPE ) ) {
								// Numeric settings go through Integer.parseInt, so a value such as
								// "two" throws NumberFormatException out of the constructor.
								transactionType = Integer.parseInt( e1Element.getAttribute( "value" ) );
							}
							else if ( e1Element.getAttribute( "name" ).equals( SESSION_TYPE ) ) {
								sessionType = Integer.parseInt( e1Element.getAttribute( "value" ) );
							}
							else if ( e1Element.getAttribute( "name" ).equals( MAX_DEF_CACHE_SIZE ) ) {
								maxDefCacheSize = Integer.parseInt( e1Element.getAttribute( "value" ) );
							}
							else {
								throw new UnsupportedOperationException( "Property [" + e1Element.getAttribute( "name" ) + "] not yet implemented" );
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Applies caller-supplied settings after the XML; a null or empty map changes nothing.
	 */
	private void override( Map map ) {
		if ( map != null && !map.isEmpty() ) {
			Map clonedProp;
			// Iterates over a copy of the caller's map: a HashMap or Properties is shallow-cloned,
			// and any other Map is copied into a LinkedHashMap, which keeps its order.
			if ( map instanceof HashMap ) {
				clonedProp = ( Map ) ( ( HashMap ) map ).clone();
			}
			else if ( map instanceof Properties ) {
				clonedProp = ( Map ) ( ( Properties ) map ).clone();
			}
			else {
				clonedProp = new LinkedHashMap( map );
			}

			Set entries = clonedProp.entrySet();
			Iterator it = entries.iterator();

			while ( it.hasNext() ) {
				Map.Entry item = ( Map.Entry ) it.next();
				// Keys must be Strings, or this cast throws ClassCastException.
				String key = ( String ) item.getKey();

				if ( key.equals( SERVER_NAME ) ) {
					serverName = ( String ) item.getValue();
				}
				else if ( key.equals( SERVER_ADDRESS ) ) {
					serverAddress = ( String ) item.getValue();
				}
				else if ( key.equals( DATABASE ) ) {
					database = ( String ) item.getValue();
				}
				else if ( key.equals( USER ) ) {
					user = ( String ) item.getValue();
				}
				else if ( key.equals( PASSWORD ) ) {
					password = ( String ) item.getValue();
				}
				else if ( key.equals( TRANSACTION_TYPE ) ) {
					// Values for numeric keys must also be Strings; for example, TransactionType
					// mapped to "1" sets transactionType to 1, while an Integer value fails the
					// cast.
					transactionType = Integer.parseInt( ( String ) item.getValue() );
				}
				else if ( key.equals( SESSION_TYPE ) ) {
					sessionType = Integer.parseInt( ( String ) item.getValue() );
				}
				else if ( key.equals( MAX_DEF_CACHE_SIZE ) ) {
					maxDefCacheSize = Integer.parseInt( ( String ) item.getValue() );
				}
				else {
					// An unknown key throws, and settings applied earlier in this loop stay
					// changed.
					throw new UnsupportedOperationException( "Property [" + key + "] not yet implemented" );
				}
			}
		}
	}

	public String getDatabase() {
		return database;
	}

	public String getPassword() {
		return password;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getServerName() {
		return serverName;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public String getUser() {
		return user;
	}

	public void setDatabase( String database ) {
		this.database = database;
	}

	public void setPassword( String password ) {
		this.password = password;
	}

	public void setServerAddress( String serverAddress ) {
		this.serverAddress = serverAddress;
	}

	public void setServerName( String serverName ) {
		this.serverName = serverName;
	}

	public void setTransactionType( int transactionType ) {
		this.transactionType = transactionType;
	}

	public void setUser( String user ) {
		this.user = user;
	}

	/**
	 * Returns the list itself, so changes made by the caller show here.
	 */
	public Collection getClasses() {
		return classList;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setSessionType( int sessionType ) {
		this.sessionType = sessionType;
	}

	int getSessionType() {
		return sessionType;
	}

	public void setDefMaxCacheSize( int maxDefCacheSize ) {
		this.maxDefCacheSize = maxDefCacheSize;
	}

	int getDefMaxCacheSize() {
		return maxDefCacheSize;
	}
}
