/*
 * Drives one EntityManager on the example unit through inserts, a lookup by key, a filter, a named
 * query, lazy loads, a cascading remove and an aborted transaction, and prints each result. The
 * customers are persisted before their orders, so each Order already refers to a stored customer
 * with an id. The remove works on the same object that getByPK returned. The following print shows
 * that object's orders gone as well.
 */
package example;

import MitaRex.Persistence.EntityManager;
import MitaRex.Persistence.EntityManagerFactory;
import MitaRex.Persistence.EntityNamedQuery;
import MitaRex.Persistence.Persistence;

/**
 * Runs each call of an EntityManager once on the example's customers and orders and prints what
 * it returns. Run it from the project's root, under -javaagent:target/MitaRexCtreeDB_PL.jar.
 */
public class Main {

    public static void main(String[] args) {
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("example");
        EntityManager em = factory.createEntityManager();

        Customer marc = new Customer("Marc", "Paris", "pays early");
        Customer bob = new Customer("Bob", "Lyon", "asks for a discount");
        Customer anna = new Customer("Anna", "Paris", "new this year");
        em.persist(marc);
        em.persist(bob);
        em.persist(anna);
        em.persist(new Order(marc, "book", 12.5));
        em.persist(new Order(marc, "lamp", 30.0));
        em.persist(new Order(bob, "desk", 120.0));
        System.out.println("stored customers: " + em.getResultList("Customer"));
        System.out.println("stored orders: " + em.getResultList("Order"));

        // Bob's id exists only because persist has already run on him.
        System.out.println("getByPK(Customer, " + bob.getId() + "): " + em.getByPK("Customer", bob.getId()));
        // Text values in a filter are written in single quotes.
        System.out.println("where city == 'Paris': " + em.getResultList("Customer", "city == 'Paris'"));

        EntityNamedQuery inCity = em.getNamedQuery("Customer.inCity");
        // Paris is passed bare because the named query's annotation already puts :city inside
        // quotes.
        inCity.setParameter("city", "Paris");
        // Reading through the Customer.byName index lists Anna before Marc, whereas the plain
        // filter above keeps stored order.
        System.out.println("named query Customer.inCity, city Paris, in name order: " + inCity.getResultList());

        // The cast is needed because getByPK returns a plain object. For Customer, the tests show
        // that a repeated lookup returns the same instance.
        Customer found = (Customer) em.getByPK("Customer", marc.getId());
        System.out.println("lazy notes of " + found.getName() + ": " + found.getNotes());
        System.out.println("lazy orders of " + found.getName() + ": " + found.getOrders());

        em.remove(found);
        System.out.println("after removing " + found.getName() + " with his orders: " + em.getResultList("Customer") + " " + em.getResultList("Order"));

        em.beginTransaction();
        em.persist(new Customer("Dora", "Nice", "in a transaction"));
        System.out.println("in the transaction: " + em.getResultList("Customer"));
        // The abort undoes the Dora insert, so the last list matches the one from before
        // beginTransaction.
        em.abortTransaction();
        System.out.println("after the abort: " + em.getResultList("Customer"));

        em.close();
    }
}
