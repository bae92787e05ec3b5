/*
 * Maps an account whose id the caller sets, with a LAZY owner column. Its profile is found through
 * Profile.account and its EAGER set of payments through Payment.account. EntityManagerTest stores
 * each account with its profile and payments in a single persist, then checks all three relations
 * after reading back. Removing an account removes its profile and payments.
 */
package MitaRex.Persistence.entities;

import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.OneToMany;
import MitaRex.Persistence.Annotations.OneToOne;
import MitaRex.Persistence.Annotations.Table;
import MitaRex.Persistence.Types.FetchMode;

import java.util.Set;

@Entity
@Table(name = "account")
public class Account {
    @ID
    private Integer id;
    @Column(fetchMode = FetchMode.LAZY)
    private String owner;
    @OneToOne(mappedBy = "account")
    private Profile profile;
    @OneToMany(mappedBy = "account", fetchMode = FetchMode.EAGER)
    private Set<Payment> payments;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public Profile getProfile() { return profile; }
    public void setProfile(Profile profile) { this.profile = profile; }
    public Set<Payment> getPayments() { return payments; }
    public void setPayments(Set<Payment> payments) { this.payments = payments; }
}
