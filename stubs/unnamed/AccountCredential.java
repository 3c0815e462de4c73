// Stand-in for GoogleAccountCredential (google-api-client-android, which asks Play services for OAuth tokens): authorizes
// each Drive request with the bearer token the sign-in stand-in (AccountHolder) issued for the selected account.
package unnamed;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

public final class AccountCredential implements HttpRequestInitializer {

    private final Context context;

    /** The selected account's name (email). */
    public String accountName;

    /** scope is "oauth2: " and the scopes; the stand-in's token covers the scopes the account was granted. */
    public AccountCredential(Context context, String scope) {
        this.context = context;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        request.getHeaders().setAuthorization("Bearer " + AccountHolder.get(context).token(accountName));
    }
}
