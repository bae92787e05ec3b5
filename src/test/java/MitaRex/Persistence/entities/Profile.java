/*
 * Maps a bio for one Account, linked one-to-one through the account_id column, with
 * Account.profile as the mappedBy side. The caller sets its id, and removing the account removes
 * the profile too.
 */
package MitaRex.Persistence.entities;

import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Entity;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.OneToOne;
import MitaRex.Persistence.Annotations.Table;

@Entity
@Table(name = "profile")
public class Profile {
    @ID
    private Integer id;
    @OneToOne
    @Column(name = "account_id")
    private Account account;
    private String bio;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public String getBio() { return bio; }
    public void setBio(String bio) { this.bio = bio; }
}
