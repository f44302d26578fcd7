/*
 * Drives in-app billing and the install referrer against services bound through Robolectric's
 * shadow application. provideBilling registers a billing service with the LISTING prices before
 * Engine.launch, since the tests expect price and owned-purchase reports right after launch. The
 * engine's side is read from Engine's recorded calls: prices (receivedIAPData), purchases (piap),
 * the referrer (passReferrer) and the pings that RecordingNetwork captures. Without a registered
 * service, the failure path shows a dialog, sends a report ping and binds again.
 */
package com.syvara.gu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.UnpaidBillingService;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.syvara.picmix.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** Prices and owned purchases, buy and consume, install referrer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayStoreTest.RecordingNetwork.class)
public class PlayStoreTest {
    static final String SKU = "com.syvara.picmix.unlimitedmix";
    /**
     * One SKU with one price, so each price report names exactly this pair.
     */
    static final Map<String, String> LISTING = Collections.singletonMap(SKU, "$1.99");

    /** Records the stats and report pings instead of sending them. */
    @Implements(Network.class)
    public static class RecordingNetwork extends Engine.ShadowNetwork {
        /**
         * Each ping is logged with its ID and URL, so the tests can match pings by prefix. The
         * other members stay as Engine.ShadowNetwork defines them.
         */
        @Implementation protected static void startDownload(String url, int id) { Engine.record("startDownload", id, url); }
    }

    @After
    public void tearDown() throws Exception {
        Engine.reset();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds the Play Store's billing service for the intent InAppBilling sends, as the device would. */
    static void provideBilling(UnpaidBillingService service) {
        // The shadow hands the service to a bind only for an intent equal to this one, with the
        // same action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
    }

    @Test
    public void pricesAreReportedAndTheBuyScreenOpens() throws Exception {
        // A one-element array lets the anonymous service store the payload it receives from inside
        // the override.
        String[] payload = new String[1];
        provideBilling(new UnpaidBillingService(app(), LISTING) {
            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String developerPayload) {
                payload[0] = developerPayload;
                return super.getBuyIntent(api, pkg, sku, type, developerPayload);
            }
        });
        ActivityController<MainActivity> controller = Engine.launch();
        MainActivity activity = controller.get();
        // Prices are reported once at launch and again on each getIAPData, so the second report is
        // awaited by count.
        assertEquals("receivedIAPData " + SKU + " $1.99", Engine.await("receivedIAPData"));
        activity.getIAPData();
        Engine.await("receivedIAPData", 2);
        assertTrue(Engine.calls("piap").isEmpty());

        // Passing an empty payload makes InAppBilling generate one: 20 lowercase letters or
        // digits. The buy screen then opens through an IntentSender under request code 1001.
        assertEquals(0, InAppBilling.sPurchase(SKU, ""));
        assertTrue(payload[0].matches("[0-9a-z]{20}"));
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, buy.requestCode);
        // An SKU missing from the listing makes the purchase return -1 and shows the store's reply
        // code in a dialog.
        assertEquals(-1, InAppBilling.sPurchase("com.syvara.picmix.unknown", "payload"));
        assertEquals("Play Store replied with error code 4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The buy screen ends without a purchase; only a RESULT_OK with code 0 is passed on.
        ((MainGUActivity) activity).onActivityResult(1001, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", UnpaidBillingService.RESULT_USER_CANCELED));
        ((MainGUActivity) activity).onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        ((MainGUActivity) activity).onActivityResult(1001, Activity.RESULT_CANCELED, null);
        // None of the three cancelled results reaches the engine, whether it carries a code, an
        // empty intent or no intent.
        assertTrue(Engine.calls("piap").isEmpty());
        ((MainGUActivity) activity).onActivityResult(1001, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig"));
        // A RESULT_OK with code 0 passes the purchase data and signature as they came.
        assertEquals("piap {\"productId\":\"" + SKU + "\"} sig", Engine.await("piap"));
        // These are the stats pings this flow logs, in this order, each with ID -1.
        assertEquals(Arrays.asList("startDownload -1 http://stats.example/pres?r=1",
                "startDownload -1 http://stats.example/pres?r=0",
                "startDownload -1 http://stats.example/presnull&appkey=PicMix",
                "startDownload -1 http://stats.example/pres?r=0"), Engine.calls("startDownload -1 http://stats"));

        // Consuming is delegated to the service, whose not-owned code comes back unchanged.
        assertEquals(UnpaidBillingService.RESULT_ITEM_NOT_OWNED, InAppBilling.sConsume("token"));

        // Destroying the activity unbinds the one billing connection.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void withNoStoreThePurchaseFailsAndRebinds() throws Exception {
        MainActivity activity = Engine.launch().get();
        // Bound connections are counted before the purchase, to show that the failed purchase adds
        // one bind attempt.
        int binds = shadowOf(app()).getBoundServiceConnections().size();
        assertEquals(-1, InAppBilling.sPurchase(SKU, ""));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Could not connect to Play Store."));
        // The failure also sends a report ping carrying the message, with an s2 field of five
        // digit groups.
        String report = Engine.await("startDownload -1 http://reports.example/ge?ak=PicMix&s=Could+not+connect+to+Play+Store.");
        assertTrue(report.matches(".*&s2=\\d+-\\d+-\\d+-\\d+-\\d+"));
        assertEquals(binds + 1, shadowOf(app()).getBoundServiceConnections().size());
        // With no service bound, consuming returns 9999 instead of a store code.
        assertEquals(9999, InAppBilling.sConsume("token"));

        // Nothing bound, nothing to unbind.
        activity.onDestroy();
        assertTrue(shadowOf(app()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void ownedPurchasesArePassedAtBind() throws Exception {
        // Paid, for this test only.
        provideBilling(new UnpaidBillingService(app(), LISTING) {
            @Override
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                // Three parallel lists, at the same index, describe one owned item; the engine
                // gets its data and signature at launch.
                Bundle owned = super.getPurchases(api, pkg, type, token);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(SKU)));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("data")));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("signature")));
                return owned;
            }
        });
        Engine.launch();
        assertEquals("piap data signature", Engine.await("piap"));
    }

    @Test
    public void referrerIsFetchedOnceThenPassedFromPreferences() throws Exception {
        // The Play Store's referrer service, as a device with a new enough store provides it.
        ComponentName referrerService = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(referrerService);
        // The ResolveInfo lets the package manager resolve the referrer bind intent to this
        // service.
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = referrerService.getPackageName();
        resolve.serviceInfo.name = referrerService.getClassName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, resolve);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app().getPackageManager()).installPackage(store);
        // The reply echoes the request's package name, which proves that the app sends its own
        // package.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, referrerService, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle a(Bundle request) {
                Bundle reply = new Bundle();
                reply.putString("install_referrer", "utm_source=test&for=" + request.getString("package_name"));
                return reply;
            }
        });

        // The first launch fetches the referrer, passes it to the engine and stores it under
        // "referrer" in the activity's preferences.
        MainActivity first = Engine.launch().get();
        assertEquals("passReferrer utm_source=test&for=com.syvara.picmix", Engine.await("passReferrer"));
        assertEquals("utm_source=test&for=com.syvara.picmix", first.getPreferences(0).getString("referrer", null));

        Engine.reset();
        Engine.launch();
        // On the next launch, the referrer is not passed during launch itself; it arrives
        // afterward.
        assertTrue(Engine.calls("passReferrer").isEmpty());
        assertEquals("passReferrer utm_source=test&for=com.syvara.picmix", Engine.await("passReferrer"));
    }
}
