/*
 * Maps one order line to the orders table: an item, an amount and a many-to-one Customer stored in
 * the customer_id column. Customer's orders list names this customer field as its mappedBy side,
 * and removing a customer removes its orders too. Order.ofCustomer compares customer_id with an
 * unquoted :customer, so it takes a numeric customer id, as the tests pass ann.getId().
 */
package example;

import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.Identity;
import MitaRex.Persistence.Annotations.Index;
import MitaRex.Persistence.Annotations.Indexes;
import MitaRex.Persistence.Annotations.ManyToOne;
import MitaRex.Persistence.Annotations.NamedQueries;
import MitaRex.Persistence.Annotations.NamedQuery;
import MitaRex.Persistence.Annotations.Table;

@Entity
@Table(name = "orders")
@Indexes({ @Index(name = "Order.byCustomer", indexName = "orders_customer") })
@NamedQueries({ @NamedQuery(name = "Order.ofCustomer", query = "customer_id == :customer") })
public class Order {

    @ID
    @Identity
    private Integer id;

    @ManyToOne
    @Column(name = "customer_id")
    private Customer customer;

    private String item;

    private Double amount;

    public Order() {
    }

    public Order(Customer customer, String item, Double amount) {
        this.customer = customer;
        this.item = item;
        this.amount = amount;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String toString() {
        // Prints the customer's id rather than the whole customer, and null when no customer is
        // set.
        return "Order " + id + " " + item + " " + amount + " of customer " + (customer == null ? null : customer.getId());
    }
}
