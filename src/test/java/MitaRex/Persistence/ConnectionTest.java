/*
 * Checks that an EntityManagerFactory takes its settings from the jtpl-test.xml unit and from a
 * property map, and refuses unknown properties from either source. It also checks that
 * createEntityManager connects, or fails with a Couldn't connect message, and that a manager can
 * work on a CTDatabase the caller has already connected.
 */
package MitaRex.Persistence;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.CtreeDb.CTDatabase;
import MitaRex.CtreeDb.CTSession;
import example.Customer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// jobs 1 to 3: configure, connect and close, and the caller's connection
class ConnectionTest {

    @Test
    void configureFromTheFileAndTheMap(@TempDir Path dir) throws Exception {
        Map map = new HashMap();
        map.put("Database", "testdb");
        EntityManager em = Persistence.createEntityManagerFactory(Fixtures.TEST_UNIT, "test", map).createEntityManager();
        em.getResultList("Account");
        em.close();

        // Database is an accepted property, but adding the unknown Colour to the same map makes
        // the factory itself throw, before any connection is made.
        map.put("Colour", "red");
        assertThrows(UnsupportedOperationException.class, () -> Persistence.createEntityManagerFactory(Fixtures.TEST_UNIT, "test", map));

        Path file = dir.resolve("jtpl.xml");
        // Renames the file's Database property to Colour, so the file is refused in the same way
        // as the map.
        Files.writeString(file, Files.readString(Fixtures.TEST_UNIT.toPath()).replace("\"Database\"", "\"Colour\""));
        assertThrows(UnsupportedOperationException.class, () -> Persistence.createEntityManagerFactory(file.toFile(), "test"));

        // a unit without properties keeps the defaults
        Files.writeString(file, Files.readString(Fixtures.TEST_UNIT.toPath()).replaceAll("(?s)<properties>.*</properties>", ""));
        // With the properties section stripped out, the map is the only source of the database
        // name.
        em = Persistence.createEntityManagerFactory(file.toFile(), "test", Map.of("Database", "testdb")).createEntityManager();
        em.getResultList("Account");
    }

    @Test
    void connectAndClose() {
        EntityManager em = Fixtures.example();
        em.persist(new Customer("Ann", "Oslo", ""));
        em.persist(new Customer("Ben", "Rome", ""));
        assertEquals(2, ((List) em.getResultList("Customer")).size());
        em.close();

        Map map = new HashMap();
        map.put("Database", "nowhere");
        EntityManagerFactory factory = Persistence.createEntityManagerFactory(Fixtures.TEST_UNIT, "test", map);
        // The factory for the database nowhere is built without error; the failure appears only
        // when a manager tries to connect.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> factory.createEntityManager());
        assertTrue(ex.getMessage().startsWith("Couldn't connect"));
    }

    @Test
    void useTheCallersConnection() throws Exception {
        // Creating and closing the fixture empties the example tables, so only Ann and Ben are
        // listed below.
        Fixtures.example().close();
        CTSession session = new CTSession(2);
        // Logon has to come before Connect, which refuses a session that is not logged on.
        session.Logon("server@localhost", "ADMIN", "ADMIN");
        CTDatabase db = new CTDatabase(session);
        db.Connect("example");

        EntityManager em = Persistence.createEntityManagerFactory("example").createEntityManager(db);
        em.persist(new Customer("Ann", "Oslo", ""));
        em.persist(new Customer("Ben", "Rome", ""));
        assertEquals(List.of("Ann", "Ben"), Fixtures.values(em.getResultList("Customer"), "getName"));
        em.close();
        // The test opened the session itself, so it logs off after closing the manager.
        session.Logoff();
    }
}
