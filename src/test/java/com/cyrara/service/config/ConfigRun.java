package com.cyrara.service.config;

import android.view.ViewGroup;
import android.widget.Spinner;

import com.cyrara.app.R;
import com.cyrara.app.RunOnPhone;
import com.cyrara.host.BubbleDevice;
import com.cyrara.host.Host;
import com.cyrara.resource.utils.Const;

/** The configuration service, opened from its home tile with a Bubble in range. */
public abstract class ConfigRun extends RunOnPhone {
    protected static final String ADDRESS = "F3:07:00:42:00:A8";

    /** With the other Bubbles given in range too. */
    protected void openConfig(String... others) throws Exception {
        home();
        for (String other : others)
            Host.bubbles.add(new BubbleDevice(other));
        bubbleInRange(ADDRESS);
        configTile();
    }

    /** The service's home tile, once the stats runs that follow the scan are over: it opens only then. */
    protected static void configTile() throws Exception {
        Host.runUntil(() -> Host.bubbles.stream().allMatch(b -> b.statsDeleted > 0) && !Const.bubbles.isSending(), 60);
        Host.run(3000);
        ((ViewGroup) ((ViewGroup) Host.current().findViewById(R.id.services_layout)).getChildAt(0)).getChildAt(2).performClick();
    }

    /** The PIN typed, then the second the screen waits before it sends the claim. */
    protected void pin(String digits) throws Exception {
        Host.type(R.id.pin_edit, digits);
        Host.run(1200);
    }

    /** The Bubble claimed with its PIN, and the usage and service picked: its explanation. */
    protected void toCaracs(String usage, String service) throws Exception {
        openConfig();
        Host.runUntil(() -> Host.current() instanceof PinScreen, 60);
        claim(bubble, usage, service);
    }

    /** On the PIN screen, the Bubble claimed, and the usage and service picked: its explanation. */
    protected void claim(BubbleDevice device, String usage, String service) throws Exception {
        pin(String.format("%04d", device.pin()));
        Host.runUntil(() -> Host.current() instanceof BubbleTypeConfirmationScreen, 30);
        Host.click(usage);
        Host.run(600);
        Host.click(service);
        Host.runUntil(() -> Host.current() instanceof CaracsScreen, 60);
    }

    /** The Bubble claimed for public charging by a signed-out owner, who is asked to sign in. */
    protected void toSignIn() throws Exception {
        toCaracs("Usage public", "Recharge pour le public");
        knownUser();
        Host.current().findViewById(R.id.green_button).performClick();
        Host.runUntil(() -> Host.current() instanceof CheckUserIsLoggedScreen, 10);
        Host.type(R.id.email_edit, "anne@example.com");
    }

    /** The sign-in with the right password: step 1 of the shop. */
    protected void signIn() throws Exception {
        Host.type(R.id.pass_edit, "secret");
        Host.click("Se connecter");
        Host.runUntil(() -> Host.current() instanceof ShopRegistrationScreen1, 30);
    }

    /** Signed in at the first try: step 1 of the shop. */
    protected void toShopRegistration() throws Exception {
        toSignIn();
        signIn();
    }

    /** Step 1's fields, then Next. */
    protected void address(String name, String address, String zip, String city, int country) throws Exception {
        Host.type(R.id.shop_name_et, name);
        Host.type(R.id.address_1_et, address);
        Host.type(R.id.zip_code_et, zip);
        Host.type(R.id.city_et, city);
        ((Spinner) Host.current().findViewById(R.id.country_spinner)).setSelection(country);
        Host.run(300);
        Host.click("Suivant");
        Host.run(300);
    }
}
