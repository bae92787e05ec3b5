/*
 * Checks that the LAZY notes column and the one-to-many orders list are filled when their getters
 * are called on each customer read back from the store. It also checks that the _entTableObj
 * field, which the agent adds, is present on Customer even when another class loader loads the
 * class again.
 */
package MitaRex.Persistence;

import static org.junit.jupiter.api.Assertions.*;

import example.Customer;
import example.Order;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.jupiter.api.Test;

// job 10, under the agent that Surefire starts the tests with
class LazyFetchTest {

    @Test
    void lazyGettersLoadForEveryObject() throws Exception {
        EntityManager em = Fixtures.example();
        Customer ann = new Customer("Ann", "Oslo", "first notes");
        Customer ben = new Customer("Ben", "Rome", "second notes");
        em.persist(ann);
        em.persist(ben);
        em.persist(new Order(ann, "pen", 2.0));
        em.persist(new Order(ben, "cup", 4.0));
        em.persist(new Order(ben, "jug", 5.0));

        List customers = (List) em.getResultList("Customer");
        assertEquals(List.of("first notes", "second notes"), Fixtures.values(customers, "getNotes"));
        // Ann has only pen, and Ben's orders come as cup then jug, in insert order.
        assertEquals(List.of(List.of("pen"), List.of("cup", "jug")),
                List.of(Fixtures.values(((Customer) customers.get(0)).getOrders(), "getItem"), Fixtures.values(((Customer) customers.get(1)).getOrders(), "getItem")));
    }

    @Test
    void aClassLoadedAgainIsInstrumentedToo() throws Exception {
        assertNotNull(Customer.class.getField("_entTableObj"));
        // With only the library's and the example's locations, and the platform loader as parent,
        // the new loader defines Customer itself instead of taking the test's class.
        URL[] urls = { EntityTable.class.getProtectionDomain().getCodeSource().getLocation(), Customer.class.getProtectionDomain().getCodeSource().getLocation() };
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class again = loader.loadClass(Customer.class.getName());
            assertNotSame(Customer.class, again);
            assertNotNull(again.getField("_entTableObj"));
        }
    }
}
