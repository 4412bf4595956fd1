/*
 * Wraps the store's billing service. startSetup binds to it and, once connected, asks whether
 * in-app items are supported, setting setupDone; queryInventoryAsync and launchPurchaseFlow both
 * require that flag and throw IllegalStateException without it. queryInventoryAsync reads owned
 * purchases on a new thread and posts the outcome through a main-looper Handler, so its listener
 * runs on the main thread. launchPurchaseFlow records the request code and listener, and
 * handleActivityResult matches the later activity result against them and reports it once.
 * Purchases, whether listed or just bought, are accepted only if their signature checks against
 * the public key; dispose unbinds and resets the connection state.
 */
package info.zenberex.fwe.labuesu.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3): setup, owned purchases, the purchase flow.
 * Every purchase's signature is checked against the app's public key.
 */
public class IabHelper {

    /**
     * Codes 0 and 3 are the service's own response codes; the negative ones are this class's codes
     * for local failures, kept apart from the service's non-negative range.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int ERROR_REMOTE_EXCEPTION = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION_FAILED = -1003;
    static final int ERROR_USER_CANCELLED = -1005;

    public interface OnSetupFinishedListener {
        void onSetupFinished(ApiError result);
    }

    public interface OnInventoryLoadedListener {
        void onInventoryLoaded(ApiError result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(ApiError result, Purchase info);
    }

    Context context;
    String publicKey;
    IInAppBillingService service;
    ServiceConnection connection;
    /**
     * True only after the service answered 0 to isBillingSupported; dispose clears it.
     */
    boolean setupDone;
    /**
     * Paired with purchaseListener: the code the pending purchase flow was started under.
     */
    int requestCode;
    /**
     * Null whenever no purchase flow is waiting for its result.
     */
    OnPurchaseFinishedListener purchaseListener;
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread whichever
     * thread posts it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the caller's, so the binding is not tied to an
        // activity that may be destroyed.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * Binding is asynchronous: the listener is called later from onServiceConnected, or at once if
     * bindService refuses. It gets success only when API 3 in-app billing is supported; otherwise
     * it gets the service's code, -1001 on RemoteException, or 3 when no service interface is
     * obtained, and setupDone stays false.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped here; setupDone keeps its value until
                // dispose.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts at 3 so a binder that yields no interface is reported as billing
                // unavailable.
                int response = RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = ERROR_REMOTE_EXCEPTION;
                }
                // Any code but 0 is failure, e.g. 3 leaves setupDone false with the message
                // "In-app billing unavailable: 3".
                setupDone = response == RESULT_OK;
                listener.onSetupFinished(new ApiError(response,
                        setupDone ? "Setup successful." : "In-app billing unavailable: " + response));
            }
        };
        // The explicit package aims the bind intent at the store app only.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            // Nothing was bound, so clearing the connection makes dispose skip unbindService.
            connection = null;
            listener.onSetupFinished(new ApiError(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Can run before, after or without setup: it unbinds only when a connection exists, then
     * resets the connection, service, setup flag and pending listener, so startSetup must run
     * again before other calls.
     */
    public void dispose() {
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        setupDone = false;
        purchaseListener = null;
    }

    void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Reads the owned purchases off the main thread and reports them on it.
     */
    public void queryInventoryAsync(final OnInventoryLoadedListener listener) {
        // Checked on the caller's thread, so an unready helper throws right away instead of
        // reporting through the listener.
        checkSetupDone("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assumes success; a failed query replaces the result and leaves inv null for the
                // listener.
                ApiError result = new ApiError(RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory();
                } catch (ApiResponseException e) {
                    result = e.getError();
                }
                final ApiError finalResult = result;
                final Inventory finalInv = inv;
                // The query ran on this worker thread, but the listener is delivered on the main
                // thread through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryLoaded(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks on the service, so it belongs off the main thread. Purchases are keyed by product id,
     * so two entries with the same id keep only the later one; a RemoteException becomes -1001 and
     * unparsable purchase JSON -1002.
     */
    Inventory queryInventory() throws ApiResponseException {
        Inventory inv = new Inventory();
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                throw new ApiResponseException(response, "Error refreshing inventory.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index: signature i belongs to data entry
            // i.
            for (int i = 0; i < dataList.size(); i++) {
                // An entry that fails verification is skipped without failing the whole query.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                    inv.purchases.put(purchase.getSku(), purchase);
                }
            }
        } catch (RemoteException e) {
            throw new ApiResponseException(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new ApiResponseException(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Asks the service for a buy intent carrying extraData as the developer payload and starts it
     * for a result under requestCode; the outcome comes back through the activity's
     * onActivityResult, which must pass it to handleActivityResult. A non-zero response or a
     * failure to start is reported at once with no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new ApiError(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the intent starts so handleActivityResult can recognise the result; a
            // newer flow replaces an older pending one.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // Both exception kinds are reported with the same -1001 code.
            listener.onPurchaseFinished(new ApiError(ERROR_REMOTE_EXCEPTION, "Failed to start the purchase."), null);
        }
    }

    /**
     * Takes the store's answer to the purchase flow. Returns false for other request codes.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false and leaves the result to the caller when the code differs or no flow is
        // pending, e.g. a second result for a code already handled.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback so each flow reports once, and a new flow started from
        // inside the listener keeps its own listener.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new ApiError(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra reads as 0, success.
        int response = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Cancellation is tested first, so RESULT_CANCELED with RESPONSE_CODE 1 still reports
        // -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new ApiError(ERROR_USER_CANCELLED, "User cancelled."), null);
        } else if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            // Any other non-OK activity result or non-zero response; the service's code is passed
            // on as is, so it can be 0 when only the activity result was not OK.
            listener.onPurchaseFinished(new ApiError(response, "Purchase failed."), null);
        } else if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
            // A success whose data or signature is absent or fails verification is reported as
            // -1003, never as a purchase.
            listener.onPurchaseFinished(new ApiError(ERROR_VERIFICATION_FAILED, "Signature verification failed."), null);
        } else {
            try {
                listener.onPurchaseFinished(new ApiError(RESULT_OK, "Success"), new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                // Signed data that is not a JSON object is reported as -1002.
                listener.onPurchaseFinished(new ApiError(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data against the base64 X.509 public key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // The key is decoded and built afresh on each call; any failure, from bad base64 to a
        // malformed key or signature, yields false instead of an exception.
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
