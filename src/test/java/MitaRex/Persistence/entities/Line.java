/*
 * Maps one product per order line. EntityManagerTest checks that a lookup by LineKey matches both
 * key parts in order, and that each lookup returns a new object.
 */
package MitaRex.Persistence.entities;

import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.Table;

// a composite key, and no cache
@Entity
@Table(name = "line", cacheSize = 0)
public class Line {
    @ID
    private LineKey key;
    private String product;

    public LineKey getKey() { return key; }
    public void setKey(LineKey key) { this.key = key; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
}
