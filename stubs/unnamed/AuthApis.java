// Stand-in for play-services-auth's Auth: the Google Sign-In API descriptor.
package unnamed;

public final class AuthApis {

    public static final SignInApi SIGN_IN_API = new SignInApi();

    private AuthApis() {
    }
}
