/*
 * Wraps an SMS one-time-password library behind IOtpApi, and adds phone-number helpers and SMS
 * compose intents. Starting and checking a code both run as runnables on one private
 * HandlerThread, so a verify posted after a start always runs after it. The library reports back
 * through the VerificationListener methods, which pass each event on to a weakly held
 * IOtpCallback. Posts to a quit looper are dropped, so after onVerified or release() no further
 * start or verify runs. getE164Number(String) turns free-form input into a number using the
 * default country and the country list.
 */
package com.velrodor.falcontrack.droid.services;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.storage.KeyValueStore;
import com.msg91.sendotp.library.PhoneNumberUtils;
import com.msg91.sendotp.library.SendOtpVerification;
import com.msg91.sendotp.library.Verification;
import com.msg91.sendotp.library.VerificationListener;
import com.msg91.sendotp.library.internal.Iso2Phone;
import com.velrodor.falcontrack.droid.util.TelephonyCountryLookup;
import com.velrodor.messenger.domain.onboard.IOtpApi;
import com.velrodor.messenger.domain.onboard.IOtpCallback;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

public class OtpApi implements VerificationListener, IOtpApi {
    /**
     * Built on the worker thread and reused while the number and country code equal
     * verificationPhoneNumber and verificationCountryCode, which record what it was built for.
     */
    private Verification verification;
    private String verificationPhoneNumber;
    private String verificationCountryCode;
    /**
     * Held weakly, so this object does not keep the caller's callback alive; events that arrive
     * after it is collected are dropped.
     */
    private IWeakReference<IOtpCallback> weakCallback;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Only the most recent verify runnable is kept, so that release() can remove it while it still
     * waits in the queue.
     */
    private Runnable verifyRunnable;
    /**
     * getE164Number(String) treats a digit string of this length as a national number and puts the
     * default country code in front of it.
     */
    private int phoneNumberLength;

    private Runnable startRunnable;

    public OtpApi(){
        // The worker thread starts here and stops once verification succeeds, or on release(). A
        // wrong code leaves it running, so the user can type the code again.
        workerThread = new HandlerThread("");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        String phone= KeyValueStore.getInstance().getString("Flag_USER_PHONE_NUMBER",null);
        phoneNumberLength= phone != null ? phone.length(): 10;
    }

    @Override
    public String getDefaultCountryCode() {
        return Iso2Phone.getPhone(getDefaultCountryIso());
    }

    @Override
    public TelephonyCountry getDefaultTelephonyCountry() {
        TelephonyCountryLookup telephonyCountryLookup= TelephonyCountryLookup.getInstance(
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication());
        return telephonyCountryLookup.getSimRegisteredTelephonyCountry();
    }

    @Override
    public String getDefaultCountryIso() {
        Context ctx = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        return PhoneNumberUtils.getDefaultCountryIso(ctx);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @Override
    public String getDefaultPhoneNumber() {
        Context context = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or an empty string when the SIM does not expose the
        // number.
        return telephonyManager.getLine1Number();
    }


    @Override
    public String getE164Number(String countryCode, String s) {
       return PhoneNumberUtils.formatNumberToE164(s, countryCode);
    }


    @Override
    public void verifyViaSms(String countryCode, String phoneNumber, IOtpCallback callback) {
        Context ctx = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        // Only the latest callback is kept, so a second call made before the first verification
        // ends sends that verification's events to the new callback.
        this.weakCallback = MobilePlatformFactoryLocator.getMobilePlatformFactory().newWeakReference(callback);
        startVerification(countryCode, phoneNumber, ctx);
    }

    private void startVerification(final String countryCode, final String phoneNumber, final Context ctx) {
        handler.post(startRunnable=(new Runnable() {
            @Override
            public void run() {
                // The Verification is built on the first run and then reused. It is rebuilt when
                // the number or country code differs from the one it was built with.
                if(verification == null || !TextUtils.equals(phoneNumber, verificationPhoneNumber)
                        || !TextUtils.equals(countryCode, verificationCountryCode)) {
                    verification = SendOtpVerification.createSmsVerification(ctx, phoneNumber, OtpApi.this, countryCode, false);
                    verificationPhoneNumber = phoneNumber;
                    verificationCountryCode = countryCode;
                }
                // Runs on every start, so asking again for the same number re-initiates on the
                // existing Verification; the outcome arrives through onInitiated or
                // onInitiationFailed.
                verification.initiate();
            }
        }));
    }


    @Override
    public void verifyViaCall(String countryCode, String phoneNumber, IOtpCallback callback) {
        Context ctx = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        this.weakCallback = MobilePlatformFactoryLocator.getMobilePlatformFactory().newWeakReference(callback);
        startVerification(countryCode, phoneNumber, ctx);
    }

    @Override
    public IGenericList<TelephonyCountry> getTelephonyCountryList() {
        IGenericList<TelephonyCountry> countryList= MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        TelephonyCountryLookup telephonyCountryLookup= TelephonyCountryLookup.getInstance(
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication());
        for(TelephonyCountry c: telephonyCountryLookup.getCountries())
            countryList.add(c);
        return countryList;
    }

    @Override
    public boolean isValidPhoneNumber(String countryCode, String input) {
        return PhoneNumberUtils.isPossibleNumber(input,countryCode);
    }

    @Override
    public void verify(final String code) {
        // Needs an earlier start to have run on the worker, because verification is created there;
        // the result arrives through onVerified or onVerificationFailed.
        handler.post(verifyRunnable=new Runnable() {
            @Override
            public void run() {
                verification.verify(code);
            }
        });
    }

    @Override
    public String getE164Number(String input) {
        if(input.startsWith("+")) {
            // Keeps the leading plus and drops every other non-digit, so "+1 (555) 010-2000" gives
            // "+15550102000"; this path does no further checks.
            return "+" + input.replaceAll("\\D", "").trim();
        } else {

            String s=input.replaceAll("\\D", "").trim();
            // strip up to three leading zeros; a single one is a trunk prefix for the default country
            int count=0;
            // With a default code of 91, "098765 43210" has one leading zero, so it becomes
            // "9876543210" and then "919876543210". "0044 1234567890" has two zeros and becomes
            // "441234567890" with no code added.
            for(int i=0;i<4 && i<s.length();i++){
                  if(s.charAt(i)=='0'){
                    count++;
                  }
                  else{
                      break;
                  }
            }if(count<4){
                s=s.substring(count);
                if(count==1){
                  s=getDefaultCountryCode()+s;
                }
            }

            // With phoneNumberLength 10, "9123456789" already starts with 91 but still becomes
            // "919123456789" because of its length, while the 12-digit "919876543210" is left as
            // it is.
            if(count==0 && (!s.startsWith(getDefaultCountryCode())|| s.length()==phoneNumberLength)){
                s=getDefaultCountryCode()+s;
            }
            // pick the country with the longest matching dial prefix
            TelephonyCountry foundCountry = null;
            IGenericList<TelephonyCountry> countries = getTelephonyCountryList();
            // If the prefixes "1" and "1242" both match "12425550100", the four-digit one wins
            // through the length comparison.
            for (TelephonyCountry country : countries) {
                if (s.startsWith(country.mDialPrefix) &&
                        (foundCountry == null || country.mDialPrefix.length() > foundCountry.mDialPrefix.length())) {
                    foundCountry = country;
                }
            }

            String phoneNumber = s;
            if (foundCountry != null) {

                PhoneNumberUtil phoneInstance = PhoneNumberUtil.getInstance();
                try {
                    // The number is parsed in the matched country's region and is replaced by its
                    // E.164 form only when libphonenumber judges it valid. Otherwise, or when no
                    // prefix matched or parsing throws, the bare digits are returned without a
                    // plus.
                    PhoneNumber numberProto = phoneInstance.parse(phoneNumber, foundCountry.mCountryIso);
                    if (phoneInstance.isValidNumber(numberProto)) {
                        phoneNumber = getE164Number(foundCountry.mCountryIso, phoneNumber);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
            return phoneNumber;
        }
    }

    @Override
    public void sendSmsTo(String mobileNumber, String message) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an Activity.
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", mobileNumber);
        sendIntent.putExtra("sms_body",message);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IApplication app = MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        Context ctx = (Context) app;
        try{
            ctx.startActivity(sendIntent);
        }catch(ActivityNotFoundException e){
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            // Uri.encode escapes characters such as '+' and spaces in the number. If nothing
            // handles this second attempt either, the exception is printed and no SMS is sent.
            smsIntent.setData(Uri.parse("smsto:"+Uri.encode(mobileNumber)));
            smsIntent.putExtra("sms_body",message);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                ctx.startActivity(smsIntent);
            }catch(ActivityNotFoundException ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void sendThirdPartySmsTo(String mobileNumber, String message) {
        // ACTION_SEND with plain text lets the user pick any app that shares text; the smsto
        // fallback runs only when no app accepts it.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra("address", mobileNumber);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IApplication app = MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        Context ctx = (Context) app;
        try{
            ctx.startActivity(sendIntent);
        }catch(ActivityNotFoundException e){
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:"+Uri.encode(mobileNumber)));
            smsIntent.putExtra("sms_body",message);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try{
                ctx.startActivity(smsIntent);
            }catch(ActivityNotFoundException ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onInitiated(String response) {
        // weakCallback is set before any start is posted, so it is already set when the library
        // reports.
        if(weakCallback.get() != null) {
            weakCallback.get().onInitiated(response);
        }
    }

    @Override
    public void onInitiationFailed(Exception exception) {
        if(weakCallback.get() != null) {
            weakCallback.get().onInitiationFailed(exception);
        }
    }

    @Override
    public void onVerified(String response) {
        if(weakCallback.get() != null) {
            weakCallback.get().onVerified(response);
        }
        // The quit comes after the event is passed on, so the callback sees the result first.
        quitWorker();
    }

    @Override
    public void onVerificationFailed(Exception e) {
        if(weakCallback.get() != null) {
            weakCallback.get().onVerificationFailed(e);
        }
    }

    @SuppressLint("NewApi")
    private void quitWorker() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // quitSafely still runs the messages that are already due, while quit on older
            // releases drops everything pending.
            workerThread.quitSafely();
        } else {
            workerThread.quit();
        }
    }

    public void release() {
        // Removing the tracked runnables before the quit stops one that is still queued from
        // running under quitSafely.
        if(verifyRunnable != null) {
            handler.removeCallbacks(verifyRunnable);
        }
        if(startRunnable != null) {
            handler.removeCallbacks(startRunnable);
        }
        quitWorker();
    }
}
