// Stand-in for Google Sign-In's store of the signed-in account (play-services-auth): keeps the account the local
// sign-in activity (SignInActivity) signed in across restarts, in its own preferences, with the bearer token issued for it.
package unnamed;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class AccountHolder {

    private static AccountHolder instance;

    private final Context appContext;
    private final SharedPreferences prefs;

    /** The signed-in account, null when signed out. Callers read it under the holder's lock. */
    public GoogleSignInAccount signedInAccount;

    private AccountHolder(Context appContext) {
        this.appContext = appContext;
        this.prefs = appContext.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        Set<String> scopes = prefs.getStringSet("scopes", null);
        if (email != null && scopes != null && !scopes.isEmpty()) {
            signedInAccount = account(email, scopes);
        }
    }

    public static synchronized AccountHolder get(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AccountHolder(appContext);
        }
        return instance;
    }

    private static GoogleSignInAccount account(String email, Collection<String> scopeUris) {
        ArrayList<Scope> scopes = new ArrayList<>();
        for (String uri : scopeUris) {
            scopes.add(new Scope(uri));
        }
        return GoogleSignInAccount.fromAccountAndScopes(new Account(email, "com.google"), scopes.get(0),
                scopes.subList(1, scopes.size()).toArray(new Scope[0]));
    }

    /** Signs the account in with the granted scopes, keeps it and issues a new bearer token for it. */
    public synchronized GoogleSignInAccount signIn(String email, Collection<String> scopeUris) {
        prefs.edit().putString("email", email).putStringSet("scopes", new HashSet<>(scopeUris))
                .putString("token", UUID.randomUUID().toString()).commit();
        signedInAccount = account(email, scopeUris);
        return signedInAccount;
    }

    /** Forgets the account and its token. */
    public synchronized void signOut() {
        prefs.edit().clear().commit();
        signedInAccount = null;
    }

    /** The bearer token of the signed-in account named accountName. */
    public synchronized String token(String accountName) throws IOException {
        if (signedInAccount == null || !signedInAccount.getEmail().equals(accountName)) {
            throw new IOException("Account is not signed in: " + accountName);
        }
        return prefs.getString("token", null);
    }
}
