/*
 * Maps one payment with an identity id, an amount and a many-to-one Account stored in account_id.
 * Account's payments set names this account field as its mappedBy side, and removing an account
 * removes its payments.
 */
package MitaRex.Persistence.entities;

import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.Identity;
import MitaRex.Persistence.Annotations.ManyToOne;
import MitaRex.Persistence.Annotations.Table;

@Entity
@Table(name = "payment")
public class Payment {
    @ID
    @Identity
    private Integer id;
    @ManyToOne
    @Column(name = "account_id")
    private Account account;
    private Integer amount;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public Integer getAmount() { return amount; }
    public void setAmount(Integer amount) { this.amount = amount; }
}
