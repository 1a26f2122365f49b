/*
 * Maps international dialling prefixes, held as digit strings, to two-letter country codes through
 * one static HashMap filled when the class is first loaded. getIso does an exact-key lookup in
 * that map, and getAll hands back the map itself. The table is built by a fixed sequence of put
 * calls, so a prefix listed more than once keeps only its last value, and several distinct
 * prefixes can map to the same country. Callers must pass the prefix alone, with no plus sign,
 * spaces or subscriber digits, because nothing here strips or splits the input.
 */
package com.velrodor.falcontrack.droid.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static state and static methods, so every caller sees the same table.
 */
public class PhoneToIso {

    /**
     * A key holds only one value, so a later put for the same prefix replaces the earlier one.
     * Shared prefixes therefore resolve to the last country listed: "1" gives "US", "7" gives
     * "RU", "44" gives "GB" and "61" gives "AU". Reordering the puts changes these results.
     */
    private static Map<String, String> countryCodeToIso = new HashMap<String, String>();
    static {
        // The puts run top to bottom during class initialisation, before any getIso call can reach
        // the map, so the table is complete by the first lookup.
        countryCodeToIso.put("93"  ,   "AF");
        countryCodeToIso.put("355"   , "AL");
        countryCodeToIso.put("213"   , "DZ");
        countryCodeToIso.put("376"   , "AD");
        countryCodeToIso.put("244"   , "AO");
        // Four-digit keys such as this one sit beside the one-digit key "1" rather than under it:
        // getIso("1268") gives "AG" and getIso("1") gives "US", while getIso("12") finds nothing
        // because no key is exactly "12".
        countryCodeToIso.put("1268"  , "AG");
        countryCodeToIso.put("54"    , "AR");
        countryCodeToIso.put("374"   , "AM");
        // Put again further down, first as "CX" and finally as "AU".
        countryCodeToIso.put("61"    , "AU");
        countryCodeToIso.put("43"    , "AT");
        // "995" is put three times in all, each time with "GE", so the repeats leave the result
        // unchanged.
        countryCodeToIso.put("994"   , "AZ");
        countryCodeToIso.put("1242"  , "BS");
        countryCodeToIso.put("973"   , "BH");
        countryCodeToIso.put("880"   , "BD");
        countryCodeToIso.put("1246"  , "BB");
        countryCodeToIso.put("375"   , "BY");
        countryCodeToIso.put("32"    , "BE");
        countryCodeToIso.put("501"   , "BZ");
        countryCodeToIso.put("229"   , "BJ");
        countryCodeToIso.put("975"   , "BT");
        countryCodeToIso.put("591"   , "BO");
        countryCodeToIso.put("387"   , "BA");
        countryCodeToIso.put("267"   , "BW");
        countryCodeToIso.put("55"    , "BR");
        countryCodeToIso.put("673"   , "BN");
        countryCodeToIso.put("359"   , "BG");
        countryCodeToIso.put("226"   , "BF");
        countryCodeToIso.put("257"   , "BI");
        countryCodeToIso.put("855"   , "KH");
        countryCodeToIso.put("237"   , "CM");
        countryCodeToIso.put("1"     , "CA");
        countryCodeToIso.put("238"   , "CV");
        countryCodeToIso.put("236"   , "CF");
        countryCodeToIso.put("235"   , "TD");
        countryCodeToIso.put("56"    , "CL");
        countryCodeToIso.put("86"    , "CN");
        countryCodeToIso.put("57"    , "CO");
        countryCodeToIso.put("269"   , "KM");
        countryCodeToIso.put("243"   , "CD");
        countryCodeToIso.put("242"   , "CG");
        countryCodeToIso.put("506"   , "CR");
        countryCodeToIso.put("225"   , "CI");
        countryCodeToIso.put("385"   , "HR");
        countryCodeToIso.put("53"    , "CU");
        // "357" is put again near the end with the same "CY", which changes nothing.
        countryCodeToIso.put("357"   , "CY");
        countryCodeToIso.put("420"   , "CZ");
        countryCodeToIso.put("45"    , "DK");
        countryCodeToIso.put("253"   , "DJ");
        countryCodeToIso.put("1767"  , "DM");
        // "1809" and "1829" are separate keys that both resolve to "DO"; any number of prefixes
        // may share one value.
        countryCodeToIso.put("1809"  , "DO");
        countryCodeToIso.put("1829"  , "DO");
        countryCodeToIso.put("593"   , "EC");
        countryCodeToIso.put("20"    , "EG");
        countryCodeToIso.put("503"   , "SV");
        countryCodeToIso.put("240"   , "GQ");
        countryCodeToIso.put("291"   , "ER");
        countryCodeToIso.put("372"   , "EE");
        countryCodeToIso.put("251"   , "ET");
        countryCodeToIso.put("679"   , "FJ");
        countryCodeToIso.put("358"   , "FI");
        countryCodeToIso.put("33"    , "FR");
        countryCodeToIso.put("241"   , "GA");
        countryCodeToIso.put("220"   , "GM");
        countryCodeToIso.put("995"   , "GE");
        countryCodeToIso.put("49"    , "DE");
        countryCodeToIso.put("233"   , "GH");
        countryCodeToIso.put("30"    , "GR");
        countryCodeToIso.put("1473"  , "GD");
        countryCodeToIso.put("502"   , "GT");
        countryCodeToIso.put("224"   , "GN");
        countryCodeToIso.put("245"   , "GW");
        countryCodeToIso.put("592"   , "GY");
        countryCodeToIso.put("509"   , "HT");
        countryCodeToIso.put("504"   , "HN");
        countryCodeToIso.put("36"    , "HU");
        countryCodeToIso.put("354"   , "IS");
        countryCodeToIso.put("91"    , "IN");
        countryCodeToIso.put("62"    , "ID");
        countryCodeToIso.put("98"    , "IR");
        countryCodeToIso.put("964"   , "IQ");
        countryCodeToIso.put("353"   , "IE");
        countryCodeToIso.put("972"   , "IL");
        countryCodeToIso.put("39"    , "IT");
        countryCodeToIso.put("1876"  , "JM");
        countryCodeToIso.put("81"    , "JP");
        countryCodeToIso.put("962"   , "JO");
        countryCodeToIso.put("7"     , "KZ");
        countryCodeToIso.put("254"   , "KE");
        countryCodeToIso.put("686"   , "KI");
        countryCodeToIso.put("850"   , "KP");
        countryCodeToIso.put("82"    , "KR");
        countryCodeToIso.put("965"   , "KW");
        countryCodeToIso.put("996"   , "KG");
        countryCodeToIso.put("856"   , "LA");
        countryCodeToIso.put("371"   , "LV");
        countryCodeToIso.put("961"   , "LB");
        countryCodeToIso.put("266"   , "LS");
        countryCodeToIso.put("231"   , "LR");
        countryCodeToIso.put("218"   , "LY");
        countryCodeToIso.put("423"   , "LI");
        countryCodeToIso.put("370"   , "LT");
        countryCodeToIso.put("352"   , "LU");
        countryCodeToIso.put("389"   , "MK");
        countryCodeToIso.put("261"   , "MG");
        countryCodeToIso.put("265"   , "MW");
        countryCodeToIso.put("60"    , "MY");
        countryCodeToIso.put("960"   , "MV");
        countryCodeToIso.put("223"   , "ML");
        countryCodeToIso.put("356"   , "MT");
        countryCodeToIso.put("692"   , "MH");
        countryCodeToIso.put("222"   , "MR");
        countryCodeToIso.put("230"   , "MU");
        countryCodeToIso.put("52"    , "MX");
        countryCodeToIso.put("691"   , "FM");
        countryCodeToIso.put("373"   , "MD");
        countryCodeToIso.put("377"   , "MC");
        countryCodeToIso.put("976"   , "MN");
        countryCodeToIso.put("382"   , "ME");
        // Put again further down with the same value.
        countryCodeToIso.put("212"   , "MA");
        countryCodeToIso.put("258"   , "MZ");
        countryCodeToIso.put("95"    , "MM");
        countryCodeToIso.put("264"   , "NA");
        countryCodeToIso.put("674"   , "NR");
        countryCodeToIso.put("977"   , "NP");
        countryCodeToIso.put("31"    , "NL");
        countryCodeToIso.put("64"    , "NZ");
        countryCodeToIso.put("505"   , "NI");
        countryCodeToIso.put("227"   , "NE");
        countryCodeToIso.put("234"   , "NG");
        // "47" is put again below, and that later entry wins.
        countryCodeToIso.put("47"    , "NO");
        countryCodeToIso.put("968"   , "OM");
        countryCodeToIso.put("92"    , "PK");
        countryCodeToIso.put("680"   , "PW");
        countryCodeToIso.put("507"   , "PA");
        countryCodeToIso.put("675"   , "PG");
        countryCodeToIso.put("595"   , "PY");
        countryCodeToIso.put("51"    , "PE");
        countryCodeToIso.put("63"    , "PH");
        countryCodeToIso.put("48"    , "PL");
        countryCodeToIso.put("351"   , "PT");
        countryCodeToIso.put("974"   , "QA");
        countryCodeToIso.put("40"    , "RO");
        countryCodeToIso.put("7"     , "RU");
        countryCodeToIso.put("250"   , "RW");
        countryCodeToIso.put("1869"  , "KN");
        countryCodeToIso.put("1758"  , "LC");
        countryCodeToIso.put("1784"  , "VC");
        countryCodeToIso.put("685"   , "WS");
        countryCodeToIso.put("378"   , "SM");
        countryCodeToIso.put("239"   , "ST");
        countryCodeToIso.put("966"   , "SA");
        countryCodeToIso.put("221"   , "SN");
        // Put again further down with the same value.
        countryCodeToIso.put("381"   , "RS");
        countryCodeToIso.put("248"   , "SC");
        countryCodeToIso.put("232"   , "SL");
        countryCodeToIso.put("65"    , "SG");
        countryCodeToIso.put("421"   , "SK");
        countryCodeToIso.put("386"   , "SI");
        countryCodeToIso.put("677"   , "SB");
        // "252" is put once more further down with the same "SO".
        countryCodeToIso.put("252"   , "SO");
        countryCodeToIso.put("27"    , "ZA");
        countryCodeToIso.put("34"    , "ES");
        countryCodeToIso.put("94"    , "LK");
        countryCodeToIso.put("249"   , "SD");
        countryCodeToIso.put("597"   , "SR");
        countryCodeToIso.put("268"   , "SZ");
        countryCodeToIso.put("46"    , "SE");
        countryCodeToIso.put("41"    , "CH");
        countryCodeToIso.put("963"   , "SY");
        countryCodeToIso.put("992"   , "TJ");
        countryCodeToIso.put("255"   , "TZ");
        countryCodeToIso.put("66"    , "TH");
        countryCodeToIso.put("670"   , "TL");
        countryCodeToIso.put("228"   , "TG");
        countryCodeToIso.put("676"   , "TO");
        countryCodeToIso.put("1868"  , "TT");
        countryCodeToIso.put("216"   , "TN");
        countryCodeToIso.put("90"    , "TR");
        countryCodeToIso.put("993"   , "TM");
        countryCodeToIso.put("688"   , "TV");
        countryCodeToIso.put("256"   , "UG");
        countryCodeToIso.put("380"   , "UA");
        countryCodeToIso.put("971"   , "AE");
        // Three more puts for "44" follow. The last of them, "GB", is what lookups return.
        countryCodeToIso.put("44"    , "GB");
        countryCodeToIso.put("1"     , "US");
        countryCodeToIso.put("598"   , "UY");
        countryCodeToIso.put("998"   , "UZ");
        countryCodeToIso.put("678"   , "VU");
        countryCodeToIso.put("379"   , "VA");
        countryCodeToIso.put("58"    , "VE");
        countryCodeToIso.put("84"    , "VN");
        countryCodeToIso.put("967"   , "YE");
        countryCodeToIso.put("260"   , "ZM");
        countryCodeToIso.put("263"   , "ZW");
        countryCodeToIso.put("995"   , "GE");
        countryCodeToIso.put("886"   , "TW");
        // These longer keys match only as whole strings: getIso("37497") gives "AZ", but
        // getIso("374") still gives "AM", and a longer string that merely starts with "37497"
        // finds nothing. Likewise "90392" gives "CY" while "90" gives "TR".
        countryCodeToIso.put("37497" , "AZ");
        countryCodeToIso.put("90392" , "CY");
        // Both "373533" and "373" resolve to "MD", but only when the caller passes exactly one of
        // these strings.
        countryCodeToIso.put("373533", "MD");
        countryCodeToIso.put("252"   , "SO");
        countryCodeToIso.put("995"   , "GE");
        countryCodeToIso.put("61"    , "CX");
        countryCodeToIso.put("61"    , "AU");
        countryCodeToIso.put("672"   , "NF");
        countryCodeToIso.put("687"   , "NC");
        countryCodeToIso.put("689"   , "PF");
        // A later put of "262" with "RE" replaces this "YT", so lookups return "RE".
        countryCodeToIso.put("262"   , "YT");
        // "590" is put three times with "GP", so the value stays "GP".
        countryCodeToIso.put("590"   , "GP");
        countryCodeToIso.put("590"   , "GP");
        countryCodeToIso.put("508"   , "PM");
        countryCodeToIso.put("681"   , "WF");
        countryCodeToIso.put("682"   , "CK");
        countryCodeToIso.put("683"   , "NU");
        countryCodeToIso.put("690"   , "TK");
        countryCodeToIso.put("44"    , "GG");
        countryCodeToIso.put("44"    , "IM");
        countryCodeToIso.put("44"    , "GB");
        countryCodeToIso.put("1264"  , "AI");
        countryCodeToIso.put("1441"  , "BM");
        countryCodeToIso.put("246"   , "IO");
        countryCodeToIso.put("357"   , "CY");
        countryCodeToIso.put("1284"  , "VG");
        countryCodeToIso.put("1345"  , "KY");
        countryCodeToIso.put("500"   , "FK");
        countryCodeToIso.put("350"   , "GI");
        countryCodeToIso.put("1664"  , "MS");
        // A later put of "290" with "TA" replaces this "SH", so lookups return "TA".
        countryCodeToIso.put("290"   , "SH");
        countryCodeToIso.put("1649"  , "TC");
        countryCodeToIso.put("1670"  , "MP");
        // "1787" and "1939" are two keys that both resolve to "PR".
        countryCodeToIso.put("1787"  , "PR");
        countryCodeToIso.put("1939"  , "PR");
        countryCodeToIso.put("1684"  , "AS");
        countryCodeToIso.put("1671"  , "GU");
        countryCodeToIso.put("1340"  , "VI");
        countryCodeToIso.put("852"   , "HK");
        countryCodeToIso.put("853"   , "MO");
        countryCodeToIso.put("298"   , "FO");
        countryCodeToIso.put("299"   , "GL");
        countryCodeToIso.put("594"   , "GF");
        countryCodeToIso.put("590"   , "GP");
        countryCodeToIso.put("596"   , "MQ");
        countryCodeToIso.put("262"   , "RE");
        // "35818" is its own key with "AX", separate from "358", which gives "FI".
        countryCodeToIso.put("35818" , "AX");
        countryCodeToIso.put("297"   , "AW");
        countryCodeToIso.put("599"   , "AN");
        countryCodeToIso.put("47"    , "NO");
        countryCodeToIso.put("247"   , "AC");
        countryCodeToIso.put("290"   , "TA");
        countryCodeToIso.put("381"   , "RS");
        countryCodeToIso.put("970"   , "PS");
        countryCodeToIso.put("212"   , "MA");
    }

    /**
     * Lookup is exact on the whole string: "44" gives "GB", but "+44", "044" or "4420" give null,
     * and so does any prefix not in the table. toUpperCase leaves digits unchanged, and a null
     * argument throws NullPointerException before the map is reached.
     */
    public static String getIso(String countryCode) {
        return countryCodeToIso.get(countryCode.toUpperCase());
    }

    /**
     * Returns the live map, not a copy, so a put or remove made through it changes what every
     * later getIso call returns. Iteration follows HashMap order, not the order of the puts above.
     */
    public static Map<String, String> getAll() {
        return countryCodeToIso;
    }
}
