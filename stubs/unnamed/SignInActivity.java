// Stand-in for Google Sign-In's sign-in activity (play-services-auth): signs in a local account at once, with the
// email of its "email" extra or DEFAULT_EMAIL, granting the scopes of the options in its "config" extra, and returns
// the account as its OK result (extra "googleSignInAccount"). Leaving it otherwise gives RESULT_CANCELED.
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class SignInActivity extends Activity {

    public static final String DEFAULT_EMAIL = "user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().getStringExtra("email");
        GoogleSignInOptions options = getIntent().getParcelableExtra("config");
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            scopes.add(scope.getScopeUri());
        }
        GoogleSignInAccount account = AccountHolder.get(this).signIn(email != null ? email : DEFAULT_EMAIL, scopes);
        setResult(RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        finish();
    }
}
