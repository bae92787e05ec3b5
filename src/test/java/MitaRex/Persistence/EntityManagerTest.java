/*
 * Exercises persist, getByPK, getResultList, queries, relations, remove and transactions, on the
 * example's Customer and Order and on the test unit's Account, Profile, Payment and Line. Each
 * test starts from tables emptied by Fixtures and builds its own rows, so the asserted name lists
 * follow insertion order, such as Cay, Ann, Ben from customers(). Loops that repeat a failing call
 * 13 times run under a 30-second preemptive timeout, so a call that hangs fails the test instead
 * of blocking the run.
 */
package MitaRex.Persistence;

import static org.junit.jupiter.api.Assertions.*;

import MitaRex.Persistence.entities.Account;
import MitaRex.Persistence.entities.Line;
import MitaRex.Persistence.entities.LineKey;
import MitaRex.Persistence.entities.Payment;
import MitaRex.Persistence.entities.Profile;
import example.Customer;
import example.Order;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

// jobs 4 to 9 and 12 through an EntityManager
class EntityManagerTest {

    /**
     * Filled by customers(); the tests then use their ids, which persist has set.
     */
    private Customer ann, ben, cay;

    // three customers, in the order Cay, Ann, Ben; Ann with two orders and Ben with one
    private EntityManager customers() {
        EntityManager em = Fixtures.example();
        cay = new Customer("Cay", "Oslo", "c");
        ann = new Customer("Ann", "Oslo", "a");
        ben = new Customer("Ben", "Rome", "b");
        em.persist(cay);
        em.persist(ann);
        em.persist(ben);
        // Orders are persisted after their customers, so each order refers to a customer that
        // already has an id.
        em.persist(new Order(ann, "pen", 2.0));
        em.persist(new Order(ann, "ink", 3.0));
        em.persist(new Order(ben, "cup", 4.0));
        return em;
    }

    private Account account(int id, String owner) {
        Account account = new Account();
        account.setId(id);
        account.setOwner(owner);
        return account;
    }

    @Test
    void persistInsertsThenUpdates() throws Exception {
        EntityManager em = customers();
        assertNotNull(ann.getId());
        assertNotEquals(ann.getId(), ben.getId());

        ann.setCity("Rome");
        // A second persist of a stored customer updates its row: the list still has three rows,
        // with Ann now in Rome.
        em.persist(ann);
        assertEquals(List.of("Oslo", "Rome", "Rome"), Fixtures.values(em.getResultList("Customer"), "getCity"));

        RuntimeException ex = assertThrows(RuntimeException.class, () -> em.persist("not an entity"));
        assertTrue(ex.getMessage().endsWith("is not a Entity class"));

        // each insert that the database refuses (the owner is taken) gives its record back, and
        // LAZY columns still load afterwards
        EntityManager test = Fixtures.test();
        test.persist(account(1, "Ann"));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // Ids 2 through 14 make 13 refused inserts.
            for (int id = 2; id <= 14; id++) {
                Account taken = account(id, "Ann");
                assertThrows(RuntimeException.class, () -> test.persist(taken));
            }
            // Only the first account remains, and its LAZY owner still loads after the refusals.
            assertEquals(List.of("Ann"), Fixtures.values(test.getResultList("Account"), "getOwner"));
        });
    }

    @Test
    void findByKey() {
        EntityManager em = customers();
        Customer found = (Customer) em.getByPK("Customer", ben.getId());
        assertEquals("Ben", found.getName());
        // Customer lookups return the cached instance. Line has cacheSize 0, so its repeated
        // lookup below gives a new object.
        assertSame(found, em.getByPK("Customer", ben.getId()));
        assertNull(em.getByPK("Customer", 999));

        EntityManager test = Fixtures.test();
        for (int i = 1; i <= 2; i++) {
            Line line = new Line();
            line.setKey(new LineKey(7, i));
            line.setProduct("part " + i);
            test.persist(line);
        }
        Line line = (Line) test.getByPK("Line", new LineKey(7, 2));
        assertEquals("part 2", line.getProduct());
        assertNotSame(line, test.getByPK("Line", new LineKey(7, 2)));
        // Key parts are matched by position, so (2, 7) does not find the row stored as (7, 2).
        assertNull(test.getByPK("Line", new LineKey(2, 7)));
        assertEquals(2, ((List) test.getResultList("Line")).size());
    }

    @Test
    void listAllAndFiltered() throws Exception {
        EntityManager em = customers();
        // Conditions are joined with && and text is quoted; the result keeps stored order.
        assertEquals(List.of("Cay", "Ann"), Fixtures.values(em.getResultList("Customer", "city == 'Oslo' && name != 'Ben'"), "getName"));
        assertEquals(List.of("Cay", "Ann", "Ben"), Fixtures.values(em.getResultList("Customer"), "getName"));

        RuntimeException ex = assertThrows(RuntimeException.class, () -> em.getResultList("Nobody"));
        assertEquals("Invalid EntityName: Nobody", ex.getMessage());
        // An entity name must match exactly; a name that is only part of Customer is refused too.
        assertThrows(RuntimeException.class, () -> em.getResultList("ustomer"));

        // a malformed filter gives its record back, so reads still work after more than 12
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 13; i++)
                assertThrows(RuntimeException.class, () -> em.getResultList("Customer", "city == 'Oslo' &&"));
            assertEquals(List.of("Ben"), Fixtures.values(em.getResultList("Customer", "city == 'Rome'"), "getName"));
        });
    }

    @Test
    void queriesWithParametersAndIndexes() throws Exception {
        EntityManager em = customers();
        // The index Customer.byName orders the Oslo customers by name. Without it, the same filter
        // lists Cay first.
        EntityQuery query = em.getQuery("Customer", "city == ':city'", "Customer.byName");
        query.setParameter("city", "Oslo");
        assertEquals(List.of("Ann", "Cay"), Fixtures.values(query.getResultList(), "getName"));
        assertEquals(List.of("Cay", "Ann"), Fixtures.values(em.getQuery("Customer", "city == 'Oslo'").getResultList(), "getName"));

        EntityNamedQuery named = em.getNamedQuery("Order.ofCustomer");
        named.setParameter("customer", ann.getId());
        assertEquals(List.of("pen", "ink"), Fixtures.values(named.getResultList(), "getItem"));
        // Checks that replacing :low does not also change the start of :lowLimit. With 2.5 and 5,
        // ink at 3.0 and cup at 4.0 qualify, and pen at 2.0 does not.
        EntityQuery first = em.getQuery("Order", ":low < amount && amount < :lowLimit");
        first.setParameter("low", "2.5");
        first.setParameter("lowLimit", "5");
        assertEquals(List.of("ink", "cup"), Fixtures.values(first.getResultList(), "getItem"));

        // Setting a name the query does not contain is refused.
        assertThrows(RuntimeException.class, () -> named.setParameter("nobody", 1));
        assertThrows(RuntimeException.class, () -> em.getNamedQuery("Order.nothing"));
        // A named query has to be asked for by its full name, including the entity prefix.
        assertThrows(RuntimeException.class, () -> em.getNamedQuery("ofCustomer"));
        // This fails only when the query runs, not when it is built.
        assertThrows(RuntimeException.class, () -> em.getQuery("Customer", "", "byName").getResultList());
    }

    @Test
    void relationsLoadAndCascade() throws Exception {
        EntityManager em = customers();
        // Each order read back carries its customer object, loaded through customer_id.
        List orders = (List) em.getResultList("Order", "customer_id == " + ann.getId());
        assertEquals(List.of("Ann", "Ann"), Fixtures.values(Fixtures.values(orders, "getCustomer"), "getName"));

        EntityManager test = Fixtures.test();
        for (int id = 1; id <= 3; id++) {
            Account account = account(id, "owner " + id);
            Profile profile = new Profile();
            profile.setId(id);
            profile.setAccount(account);
            profile.setBio("bio " + id);
            account.setProfile(profile);
            Set payments = new LinkedHashSet();
            // Account 1 gets one payment, 2 gets two and 3 gets three, which makes six payments
            // and three profiles.
            for (int amount = 1; amount <= id; amount++) {
                Payment payment = new Payment();
                payment.setAccount(account);
                payment.setAmount(amount);
                payments.add(payment);
            }
            account.setPayments(payments);
            // A single persist of the account stores its profile and payments too, as the counts
            // after the remove show.
            test.persist(account);
        }

        // each load of a one-to-one's mappedBy side gives its record back
        List accounts = (List) assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 5; i++)
                test.getResultList("Account");
            return test.getResultList("Account");
        });
        assertEquals(List.of("bio 1", "bio 2", "bio 3"), Fixtures.values(Fixtures.values(accounts, "getProfile"), "getBio"));
        Account third = (Account) accounts.get(2);
        assertEquals(3, third.getPayments().size());
        // A payment's account is the very same instance as the account that holds it in its set.
        assertSame(third, third.getPayments().iterator().next().getAccount());

        // Removing the third account takes its profile and its three payments: 3 profiles become
        // 2, and 6 payments become 3.
        test.remove(third);
        assertEquals(2, ((List) test.getResultList("Profile")).size());
        assertEquals(3, ((List) test.getResultList("Payment")).size());
    }

    @Test
    void removeCascadesWhereTold() throws Exception {
        EntityManager em = customers();
        // Removing Ann takes her two orders with her, leaving only Ben's cup.
        em.remove(em.getByPK("Customer", ann.getId()));
        assertEquals(List.of("Cay", "Ben"), Fixtures.values(em.getResultList("Customer"), "getName"));
        assertEquals(List.of("cup"), Fixtures.values(em.getResultList("Order"), "getItem"));

        // Removing an order leaves its customer in place: both customers remain.
        em.remove(((List) em.getResultList("Order")).get(0));
        assertEquals(List.of(), em.getResultList("Order"));
        assertEquals(2, ((List) em.getResultList("Customer")).size());
    }

    @Test
    void transactionsCommitOrAbort() throws Exception {
        EntityManager em = customers();
        em.beginTransaction();
        em.persist(new Customer("Dan", "Kiel", "d"));
        // The commit keeps Dan.
        em.commitTransaction();

        em.beginTransaction();
        em.persist(new Customer("Eve", "Kiel", "e"));
        ben.setCity("Kiel");
        em.persist(ben);
        em.remove(cay);
        // The abort undoes all three changes: Eve's insert, Ben's move to Kiel and Cay's removal.
        em.abortTransaction();
        assertEquals(List.of("Cay", "Ann", "Ben", "Dan"), Fixtures.values(em.getResultList("Customer"), "getName"));
        // Cay is back in her first place, and Ben reads Rome again.
        assertEquals(List.of("Oslo", "Oslo", "Rome", "Kiel"), Fixtures.values(em.getResultList("Customer"), "getCity"));
    }
}
