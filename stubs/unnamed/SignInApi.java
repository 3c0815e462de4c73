// Stand-in for the Google Sign-In API descriptor (Api<GoogleSignInOptions> of play-services-auth).
package unnamed;

public final class SignInApi {
}
