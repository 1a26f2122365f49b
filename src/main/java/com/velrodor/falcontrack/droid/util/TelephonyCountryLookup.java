/*
 * Loads a country list from a raw JSON resource once, in a lazily created singleton, and answers
 * lookups over it by position, ISO code or dial prefix. The constructor reads the whole resource
 * as UTF-8 and parses it as a JSON array. It turns each object's "iso" and "tel" fields into a
 * TelephonyCountry, with a display name from Locale. The finder methods search that list linearly,
 * and getPhoneNumber parses numbers with libphonenumber, using the default locale's country as the
 * region.
 */
package com.velrodor.falcontrack.droid.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.messenger.domain.onboard.TelephonyCountry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyCountryLookup {

    public static final String TAG = "TelephonyCountryLookup";

    private static TelephonyCountryLookup instance = null;

    private ArrayList<TelephonyCountry> countries = new ArrayList<TelephonyCountry>();
    private String[] isoCodes;
    private Context context = null;

    /**
     * Not synchronized, so two threads calling at once can each build an instance. The app
     * argument is used only on the first call and must be a Context, or the cast throws
     * ClassCastException.
     */
    public static TelephonyCountryLookup getInstance(IApplication app) {
        if (instance == null) {
            instance = new TelephonyCountryLookup((Context) app);
        }

        return instance;
    }

    private TelephonyCountryLookup(Context context) {
        this.context = context;
        InputStream countryList = this.context.getResources().openRawResource(R.raw.countries);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(countryList, "UTF-8"));
            int n;
            // Copies in 1024-char chunks until read returns -1; if reading fails part way,
            // whatever was copied is still parsed below.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                countryList.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String jsonString = writer.toString();

        JSONArray countryArray = new JSONArray();
        try {
            // If parsing fails, the empty array is kept, so the lookup ends up with no countries
            // instead of throwing.
            countryArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // isoCodes is indexed by JSON position, while countries receives only the objects. An
        // element that is not an object therefore leaves a null here, and every later country sits
        // one place lower in countries than in isoCodes.
        isoCodes = new String[countryArray.length()];

        for (int i=0; i<countryArray.length(); i++) {
            JSONObject countryJson = countryArray.optJSONObject(i);
            if (countryJson != null) {
                TelephonyCountry country = new TelephonyCountry();
                // optString returns an empty string for a missing field instead of throwing.
                country.mCountryIso = countryJson.optString("iso");
                country.mDialPrefix = countryJson.optString("tel");
                Locale locale = new Locale(Locale.getDefault().getDisplayLanguage(), countryJson.optString("iso"));
                country.mCountryName = locale.getDisplayCountry().trim();
                countries.add(country);
                isoCodes[i] = country.mCountryIso;
            }
        }
    }

    public ArrayList<TelephonyCountry> getCountries() {
        return countries;
    }

    public String[] getCountriesAsArray() {
        return isoCodes;
    }

    public TelephonyCountry getCountryByPosition(int position) {
        return countries.get(position);
    }

    public int getCountryPositionByIso(String iso) {
        // Returns the list size when no country matches, for example 200 for a 200-entry list,
        // which getCountryByPosition would reject with IndexOutOfBoundsException.
        int length = countries.size();
        int i = 0;
        for (; i < length; i++) {
            if (countries.get(i).mCountryIso.equals(iso))
                break;
        }
        return i;
    }

    public TelephonyCountry getCountryByIso(String countryIso) {
        TelephonyCountry country = null;
        for (int i = 0, length = countries.size(); i<length; i++) {
            // The match is exact and case-sensitive, so "in" does not find "IN"; when codes
            // repeat, the first in file order wins.
            if ((country = countries.get(i)).mCountryIso.equals(countryIso)) {
                return country;
            }
        }

        return null;
    }


    public TelephonyCountry getCountryByPrefix(String dialPrefix) {
        TelephonyCountry country = null;

        for (int i = 0, length = countries.size(); i<length; i++) {
            // For a prefix shared by several entries, the one listed first in the resource is
            // returned; null when none matches.
            if ((country = countries.get(i)).mDialPrefix.equals(dialPrefix)) {
                return country;
            }
        }

        return null;
    }

    public TelephonyCountry getDefaultCountry() {
        return getCountryByIso(getDefaultCountryIso());
    }

    public String getDefaultCountryIso() {
        return Locale.getDefault().getCountry();
    }

    public TelephonyCountry getSimRegisteredTelephonyCountry() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = telephonyManager.getNetworkCountryIso();

        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
            System.out.println("countryCodeValue: " + countryCodeValue);

        return getCountryByIso("IN");
    }



    public Phonenumber.PhoneNumber getPhoneNumber(String phoneNumberStr) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // A number written with a leading plus and country code is parsed by that code;
            // otherwise the default locale's country is the region. A parse failure is printed and
            // null is returned.
            phoneNumber = phoneUtil.parse(phoneNumberStr, getDefaultCountryIso());
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return phoneNumber;
    }


    public void debug() {
        int i=0;
        for (TelephonyCountry country : countries) {
            String.format(Locale.getDefault(), "[%d] [%s] prefix: %s, name: %s", i, country.mCountryIso, country.mDialPrefix, country.mCountryName);
            i++;
        }
    }
}
