/*
 * Runs the account screens against the test backend: sign-in with good and wrong passwords,
 * registration, editing the profile, the forgotten password form, and sign-in through Facebook.
 * Every test starts through openLogin(), which puts the known user in the backend before launch
 * and opens LoginActivity from the drawer header. Screens are driven by typing into fields and
 * clicking labelled buttons. Results are read from UserPreference, Const, the latest toast and the
 * backend's users map, keyed by email.
 */
package com.cyrara.app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cyrara.app.R;
import com.cyrara.app.main.MainActivity;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.Backend;
import com.cyrara.host.Host;
import com.cyrara.resource.UserPreference;
import com.cyrara.resource.utils.Const;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class AccountTest extends RunOnPhone {
    /** Home, with a known user in the backend, then the drawer header: the sign-in screen. */
    private void openLogin() throws Exception {
        backend = Host.start();
        // knownUser writes into the backend that Host.start returned, so it has to come between
        // start and launch.
        knownUser();
        Host.launch();
        Host.runUntil(() -> Host.current() instanceof MainActivity, 60);
        // With nobody signed in, the header opens the sign-in screen; once signed in, the same
        // header opens EditActivity.
        Host.current().findViewById(R.id.nav_drawer_header_account).performClick();
        Host.runUntil(() -> Host.current() instanceof LoginActivity, 10);
    }

    /**
     * Fills and sends the sign-in form; each caller waits for the outcome it expects.
     */
    private void signIn(String password) throws Exception {
        openLogin();
        Host.type(R.id.email_edit, "anne@example.com");
        Host.type(R.id.pass_edit, password);
        Host.click("Se connecter");
    }

    @Test
    public void goodCredentialsSignInAndTheDrawerShowsTheName() throws Exception {
        signIn("secret");
        // Reaching home alone does not prove the sign-in went through, so the wait also needs the
        // signed-in state.
        Host.runUntil(() -> Host.current() instanceof MainActivity && UserPreference.isSignedIn(), 30);
        // The token the backend stored on the user is the one the app keeps in Const.token.
        assertEquals(backend.users.get("anne@example.com").get("token").getAsString(), Const.token);
        assertTrue(UserPreference.getCookie().startsWith("session_id="));
        assertEquals("Anne Durand", ((TextView) Host.current().findViewById(R.id.header_text_2)).getText().toString());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        signIn("wrong");
        // Waits for any toast to exist, then checks its text.
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        assertEquals("E-mail ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPreference.isSignedIn());
    }

    @Test
    public void registerCreatesTheUserAndRefusesAKnownEmail() throws Exception {
        openLogin();
        // The same label is on both screens: here it opens registration, and on RegisterActivity
        // it sends the form.
        Host.click("Créer un compte");
        Host.runUntil(() -> Host.current() instanceof RegisterActivity, 10);
        Host.type(R.id.email_edit, "anne@example.com");
        Host.type(R.id.pass_edit, "pw");
        Host.type(R.id.firstname_edit, "Léa");
        Host.type(R.id.lastname_edit, "Martin");
        Host.click("Créer un compte");
        // A fixed second rather than a wait, as a refusal leaves no state to wait for.
        Host.run(1000);
        assertFalse("a known email is refused", UserPreference.isSignedIn());

        Host.type(R.id.email_edit, "lea@example.com");
        // Only the last name is emptied; the other fields keep what was typed.
        Host.type(R.id.lastname_edit, "");
        Host.click("Créer un compte");
        Host.run(1000);
        // Nothing reached the backend: there is no user under the new email.
        assertNull("a required field is empty: nothing is sent", backend.users.get("lea@example.com"));

        // With every field filled again, the registration goes through.
        Host.type(R.id.lastname_edit, "Martin");
        Host.click("Créer un compte");
        Host.runUntil(() -> Host.current() instanceof MainActivity && UserPreference.isSignedIn(), 30);
        // No gender was typed, yet the backend stored "M" for the new user.
        assertEquals("M", backend.users.get("lea@example.com").get("gender").getAsString());
        assertEquals("Léa", UserPreference.getFirstName());
    }

    @Test
    public void editChangesTheUserAndLogsInAgainOnAnExpiredSession() throws Exception {
        signIn("secret");
        Host.runUntil(() -> Host.current() instanceof MainActivity && UserPreference.isSignedIn(), 30);
        // The backend forgets the session, so the edit is sent with an expired one and the app
        // must log in again.
        backend.users.get("anne@example.com").remove("session");
        Host.current().findViewById(R.id.nav_drawer_header_account).performClick();
        Host.runUntil(() -> Host.current() instanceof EditActivity, 10);
        assertEquals("Anne", ((TextView) Host.current().findViewById(R.id.firstname_edit)).getText().toString());
        Host.type(R.id.firstname_edit, "Annie");
        Host.click("Enregistrer");
        Host.runUntil(() -> Host.current() instanceof MainActivity, 30);
        JsonObject user = backend.users.get("anne@example.com");
        assertEquals("Annie", user.get("first_name").getAsString());
        // The password field was left empty, and the stored password is still "secret".
        assertEquals("the password is kept when none is typed", "secret", user.get("password").getAsString());

        // With no network, the edit and the new login fail: the user stays signed in, on the screen.
        Host.current().findViewById(R.id.nav_drawer_header_account).performClick();
        Host.runUntil(() -> Host.current() instanceof EditActivity, 10);
        backend.stop();
        Host.click("Enregistrer");
        Host.run(3000);
        assertTrue(UserPreference.isSignedIn());
        assertTrue(Host.current() instanceof EditActivity);
    }

    @Test
    public void forgottenPasswordAnswersForAKnownEmailOnly() throws Exception {
        openLogin();
        // The link on the sign-in screen and the button of the form share the label "Mot de passe
        // oublié".
        Host.click("Mot de passe oublié");
        Host.runUntil(() -> Host.current() instanceof ForgottenPwdActivity, 10);
        Host.type(R.id.email_edit, "nobody@example.com");
        Host.click("Mot de passe oublié");
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        assertEquals("Aucun compte avec cet e-mail", ShadowToast.getTextOfLatestToast());

        Host.type(R.id.email_edit, "anne@example.com");
        Host.click("Mot de passe oublié");
        // A known email goes back to LoginActivity with a toast saying an e-mail was sent.
        Host.runUntil(() -> Host.current() instanceof LoginActivity, 10);
        assertEquals("Un e-mail vous a été envoyé", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookSignsInThePersonOfTheProfileAsSentAfterARefusal() throws Exception {
        openLogin();
        // A user already holds the email of the Facebook profile, so the first try must be
        // refused.
        JsonObject other = new JsonObject();
        other.addProperty("password", "other");
        backend.users.put("julien.martin@example.com", other);
        Host.click("Facebook");
        Host.runUntil(() -> "Un compte existe déjà avec cet e-mail".equals(ShadowToast.getTextOfLatestToast()), 10);
        // The progress bar must be hidden again after each failed try.
        assertEquals(View.GONE, Host.current().findViewById(R.id.progress_bar).getVisibility());
        backend.users.remove("julien.martin@example.com");
        // The server fails: the user is told so.
        Field routes = Backend.class.getDeclaredField("routes");
        routes.setAccessible(true);
        Backend.Route register = ((Map<String, Backend.Route>) routes.get(backend)).get("POST /register");
        backend.route("POST /register", r -> {
            throw new Backend.Status(500, "Indisponible");
        });
        Host.click("Facebook");
        Host.runUntil(() -> "L'inscription avec Facebook a échoué, veuillez réessayer".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals(View.GONE, Host.current().findViewById(R.id.progress_bar).getVisibility());
        // With the normal handler back in place, the third try signs in.
        backend.route("POST /register", register);
        Host.click("Facebook");
        Host.runUntil(() -> Host.current() instanceof MainActivity && UserPreference.isSignedIn(), 30);
        JsonObject user = backend.users.get("julien.martin@example.com");
        assertNotNull(user);
        // The new user carries the id of the Facebook profile, and the app keeps gender "M".
        assertEquals("1020304050", user.get("facebook_id").getAsString());
        assertEquals("M", UserPreference.getGender());
    }
}
