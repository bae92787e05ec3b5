/*
 * Maps a customer to the customer table, with an id that persist assigns through @Identity: the
 * tests find getId set after persist and different for each customer. Notes is a LAZY column.
 * Orders is the one-to-many side, whose key lives in Order's customer field. LazyFetchTest checks
 * that both getters return loaded values on customers read back from the store. The named query
 * Customer.inCity wraps its :city placeholder in quotes and reads through the Customer.byName
 * index, which returns the Oslo customers in name order.
 */
package example;

import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.Identity;
import MitaRex.Persistence.Annotations.Index;
import MitaRex.Persistence.Annotations.Indexes;
import MitaRex.Persistence.Annotations.NamedQueries;
import MitaRex.Persistence.Annotations.NamedQuery;
import MitaRex.Persistence.Annotations.OneToMany;
import MitaRex.Persistence.Annotations.Table;
import MitaRex.Persistence.Types.FetchMode;

import java.util.List;

@Entity
@Table(name = "customer")
@Indexes({ @Index(name = "Customer.byName", indexName = "customer_name") })
@NamedQueries({ @NamedQuery(name = "Customer.inCity", query = "city == ':city'", index = "Customer.byName") })
public class Customer {

    @ID
    @Identity
    private Integer id;

    private String name;

    private String city;

    @Column(fetchMode = FetchMode.LAZY)
    private String notes;

    @OneToMany(mappedBy = "customer")
    private List<Order> orders;

    public Customer() {
    }

    // Leaves id null and orders unset until the customer is persisted or read back.
    public Customer(String name, String city, String notes) {
        this.name = name;
        this.city = city;
        this.notes = notes;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    // Id prints as null until persist has assigned one.
    public String toString() {
        return "Customer " + id + " " + name + " (" + city + ")";
    }
}
