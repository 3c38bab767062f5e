/*
 * Asynchronous access to the user's account; Account holds only the id the API returns.
 */
package unnamed;

import io.reactivex.Single;

public interface AccountRepository {
    Single<Account> fetchAccount();

    class Account {
        public String accountId;
    }
}
