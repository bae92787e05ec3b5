/*
 * Uses two EntityManagers on the example unit, holder and other, to check row locks. Holder takes
 * a lock by entity, by key, through a locked read or through a locked persist. Other's locked
 * getByPK then has to fail until holder frees the row.
 */
package MitaRex.Persistence;

import static org.junit.jupiter.api.Assertions.*;

import example.Customer;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

// job 11: a row locked by one EntityManager can't be read with a lock by another until it is freed
class LockTest {
    /**
     * The same lock mode is passed to every lock, locked read and locked persist here.
     */
    private static final int LOCK = 3;

    /**
     * Fixtures.example empties the tables once, so other is created without emptying them again.
     */
    private EntityManager holder = Fixtures.example();
    private EntityManager other = Persistence.createEntityManagerFactory("example").createEntityManager();

    private Customer customer(String name) {
        Customer customer = new Customer(name, "Oslo", "");
        holder.persist(customer);
        return customer;
    }

    /**
     * When the row is free, other's locked read succeeds and then has to be undone with unlockAll,
     * or other itself would hold the row at the next check.
     */
    private void assertHeld(Customer customer, boolean held) {
        if (held)
            assertThrows(RuntimeException.class, () -> other.getByPK("Customer", customer.getId(), LOCK));
        else {
            assertNotNull(other.getByPK("Customer", customer.getId(), LOCK));
            other.unlockAll();
        }
    }

    @Test
    void lockAndUnlockAnEntityOrAKey() {
        Customer ann = customer("Ann");
        Customer ben = customer("Ben");

        holder.lock(ann, LOCK);
        assertHeld(ann, true);
        assertHeld(ben, false);
        // Unlocking Ann frees only her row; Ben was never held.
        holder.unlock(ann);
        assertHeld(ann, false);

        // each lock and unlock gives its record back
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 13; i++) {
                holder.lock(ann, LOCK);
                holder.unlock(ann);
            }
        });

        // Locks by entity name and key, without an entity object in hand.
        holder.lock("Customer", ben.getId(), LOCK);
        assertHeld(ben, true);
        holder.unlock("Customer", ben.getId());
        assertHeld(ben, false);

        // another EntityManager can't remove a held row, and each refusal gives its record back
        holder.lock(ann, LOCK);
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 13; i++)
                assertThrows(RuntimeException.class, () -> other.remove(ann));
            holder.unlock(ann);
            // Once holder has freed Ann, the same remove from other succeeds.
            other.remove(ann);
        });
        assertNull(other.getByPK("Customer", ann.getId()));
    }

    @Test
    void lockedReadsHoldUntilUnlockAll() {
        Customer ann = customer("Ann");
        Customer ben = customer("Ben");

        holder.getByPK("Customer", ann.getId(), LOCK);
        // A locked filtered read holds the rows it returns, here Ben's.
        holder.getResultList("Customer", "name == 'Ben'", LOCK);
        // each refused read gives its record back, so reads still work after more than 12
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 13; i++) {
                assertHeld(ann, true);
                assertThrows(RuntimeException.class, () -> other.getResultList("Customer", "name == 'Ben'", LOCK));
            }
            // unlockAll with an entity name frees every Customer row holder has, so both Ann and
            // Ben become readable.
            holder.unlockAll("Customer");
            assertHeld(ann, false);
            assertEquals(List.of("Ben"), Fixtures.values(other.getResultList("Customer", "name == 'Ben'", LOCK), "getName"));
        });
        // Frees the lock that other's own locked read of Ben just took.
        other.unlockAll();
        assertHeld(ben, false);

        Customer cay = new Customer("Cay", "Rome", "");
        // Persisting with a lock mode leaves the new row held by holder until unlockAll.
        holder.persist(cay, LOCK);
        assertHeld(cay, true);
        holder.unlockAll();
        assertHeld(cay, false);
    }
}
