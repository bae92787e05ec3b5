/*
 * Shared test helpers. One part gives a fresh EntityManager for either unit, with its listed
 * entities emptied through remove. The other turns a result list into a list of one property, so
 * it can be compared with List.of.
 */
package MitaRex.Persistence;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// EntityManagers on the example's database and on the tests' one, each emptied first
class Fixtures {
    static final File TEST_UNIT = new File("src/test/resources/jtpl-test.xml");

    static EntityManager example() {
        EntityManager em = Persistence.createEntityManagerFactory("example").createEntityManager();
        // Orders are removed before customers, so no customer is removed while an order still
        // refers to it.
        clear(em, "Order", "Customer");
        return em;
    }

    static EntityManager test() {
        EntityManager em = Persistence.createEntityManagerFactory(TEST_UNIT, "test").createEntityManager();
        clear(em, "Account", "Profile", "Payment", "Line");
        return em;
    }

    static void clear(EntityManager em, String... entities) {
        for (int i = 0; i < entities.length; i++) {
            // Reads the whole table once, then removes each entity in turn.
            for (Iterator it = ((List) em.getResultList(entities[i])).iterator(); it.hasNext();)
                em.remove(it.next());
        }
    }

    // the value of one getter for each entity of a list
    static List values(Object entities, String getter) throws Exception {
        List values = new ArrayList();
        for (Iterator it = ((List) entities).iterator(); it.hasNext();) {
            Object entity = it.next();
            // getMethod finds only public getters, and the values keep the order of the entities.
            values.add(entity.getClass().getMethod(getter).invoke(entity));
        }
        return values;
    }
}
