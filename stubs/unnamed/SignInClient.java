// Stand-in for GoogleSignInClient (play-services-auth) over the local sign-in stand-in (SignInActivity, AccountHolder).
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {

    public final Context context;
    public final GoogleSignInOptions options;

    public SignInClient(Context context, Activity activity, SignInApi api, GoogleSignInOptions options,
                        GoogleApi.Settings settings) {
        this.context = context;
        this.options = options;
    }

    /** 4 (the plain sign-in intent) when this package declares the sign-in activity, else 2 (no implementation). */
    public int getSignInMode() {
        Intent intent = new Intent(context, SignInActivity.class);
        return context.getPackageManager().resolveActivity(intent, 0) != null ? 4 : 2;
    }

    /** Signs the account out; the task is complete when returned. */
    public Task<Void> signOutTask() {
        AccountHolder.get(context).signOut();
        return Tasks.forResult(null);
    }
}
