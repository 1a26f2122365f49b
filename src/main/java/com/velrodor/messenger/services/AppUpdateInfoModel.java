/*
 * Builds the title, message and button labels for an update dialog from the current build info and
 * values that AppUpdateService keeps in the key-value store, then hands them to a dialog the
 * caller supplies. The constructor picks one of two texts: a mandatory text with one button when
 * AppUpdateService.isMandatoryUpdate() holds, otherwise an optional text naming the latest build
 * with two buttons. showIn consults needToShow and the failure flag set during construction before
 * calling the dialog. The latest build name is the stored server value, or is derived from the
 * current build name and the stored build ids when none is stored.
 */
package com.velrodor.messenger.services;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.KeyValueStore;
import com.velrodor.messenger.util.SpannableStringUtil;

public class AppUpdateInfoModel {

    public ISpannableStringBuilder titleSsb;
    public ISpannableStringBuilder messageSsb;
    /**
     * Buttons are passed to the dialog in insertion order: one label in the mandatory case, two
     * otherwise.
     */
    public IGenericList<String> buttonList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
    public AppUpdateInfoModel() {
        MobileBuildInfo buildInfo = (MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo();
        titleSsb = SpannableStringUtil.getNewSpannableStringBuilder("Falcon Track - Update");
        SpannableStringUtil.spanText("#00A68B", 0, titleSsb, "Falcon Track - Update");

        // The mandatory branch returns after adding its button, so getLatestBuildName is never
        // called for a mandatory update.
        if(AppUpdateService.isMandatoryUpdate()){
            messageSsb = SpannableStringUtil.getNewSpannableStringBuilder("Your version ")
                    .appendString(buildInfo.currentBuildName)
                    .appendString(" is no longer supported, click ‘update now’ to update");

            SpannableStringUtil.spanText("#3F3B40", 1, messageSsb, buildInfo.currentBuildName);
            SpannableStringUtil.spanText("#3F3B40", 1, messageSsb, "update now");

            buttonList.add("Update now");
            return;
        }
        String latestBuildName = "";

        // When getLatestBuildName throws, the constructor returns with messageSsb still null and
        // buttonList empty, and updateCheckFailed makes showIn return false.
        try{ latestBuildName = getLatestBuildName();}
        catch (Exception ex){ ex.printStackTrace(); updateCheckFailed = true; return; }

        messageSsb = SpannableStringUtil.getNewSpannableStringBuilder("There is a newer version ")
                .appendString(latestBuildName)
                .appendString(" is available, click ‘update’ to update  ")
                .appendString("or ‘no thanks’ to update later.");

        SpannableStringUtil.spanText("#3F3B40", 1, messageSsb, latestBuildName);
        SpannableStringUtil.spanText("#3F3B40", 1, messageSsb, "update");
        SpannableStringUtil.spanText("#3F3B40", 1, messageSsb, "no thanks");

        buttonList.add("Update");
        buttonList.add("No thanks");

    }

    /**
     * updateCheckFailed is only set in the constructor, so a model whose check failed never shows;
     * a new model must be built to try again.
     */
    public boolean showIn(IAppUpdateAvailableDialog appUpdateAvailableDialog){
        // Returns false and shows nothing once "no thanks" is stored (unless the update is
        // mandatory) or the check failed.
        if(needToShow() && !updateCheckFailed){
            appUpdateAvailableDialog.showAppUpdateAvailableDialog(titleSsb, messageSsb, buttonList);
            return true;
        } else {  return false;}
    }

    /**
     * The store is read on every call, so a flag stored after this model was built takes effect at
     * the next call.
     */
    public boolean needToShow() {
        KeyValueStore store = KeyValueStore.getInstance();
        // The flag defaults to false, so the dialog keeps showing until true is stored under this
        // key; a mandatory update shows whatever the flag says.
        return AppUpdateService.isMandatoryUpdate() || !store.getBoolean(Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED, false);
    }

    /**
     * Defaults to false and becomes true only when the constructor catches an exception from
     * getLatestBuildName.
     */
    private boolean updateCheckFailed;

    public interface IAppUpdateAvailableDialog {
        public void showAppUpdateAvailableDialog(ISpannableStringBuilder ssbTitle, ISpannableStringBuilder ssbMessage, IGenericList<String> buttonList);

    }

    /**
     * Returns the name stored under Flag_LATEST_BUILD_NAME when present; otherwise it offsets the
     * current build number by the gap between the stored max build id and the current build id,
     * then puts a dot after each digit.
     */
    private static String getLatestBuildName(){

        IStringUtils stringUtils = PlatformFactoryLocator.getPlatformFactory().getStringUtils();
        MobileBuildInfo buildInfo = (MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo();
        KeyValueStore store = KeyValueStore.getInstance();

        String latestBuildName = store.getString(AppUpdateService.Flag_LATEST_BUILD_NAME, null);
        if(latestBuildName == null){

            // The -1 default is used when nothing is stored under Flag_MAX_BUILD_ID.
            int maxBuildId = store.getInt(AppUpdateService.Flag_MAX_BUILD_ID, -1);
            int currentBuildId = stringUtils.parseInt(buildInfo.currentBuildId);

            int currentBuildNumber = stringUtils.parseInt(
                    stringUtils.replaceAllOccuarencesOfYWithZInX(".", "",
                            stringUtils.replaceAllOccuarencesOfYWithZInX("v", "",
                                    stringUtils.replaceAllOccuarencesOfYWithZInX("V", "", buildInfo.currentBuildName))));

            // For example, a current build number of 123, current build id 40 and stored max 45
            // give 123 + (45 - 40) = 128.
            int latestBuildNumber = currentBuildNumber + (maxBuildId - currentBuildId);

            String latestAppDisplayVersion = String.valueOf(latestBuildNumber);

            int length = stringUtils.lengthOf(latestAppDisplayVersion);
            IStringBuilder stringBuilder = PlatformFactoryLocator.getPlatformFactory().newStringBuilder();
            // Each character is followed by a dot, so 128 becomes "1.2.8." here.
            for(int i = 0 ; i < length ;i++){
                stringBuilder.appendChar(stringUtils.getCharAt(latestAppDisplayVersion, i)).appendString(".");

            }

            latestAppDisplayVersion = stringBuilder.toString();
            int appnLength = latestAppDisplayVersion.length();
            // Cutting the last character removes the trailing dot, giving "V1.2.8"; a number below
            // 100, such as 98, gets the "0." prefix and becomes "V0.9.8".
            latestBuildName = "V" + (latestBuildNumber < 100 ? "0." : "") + stringUtils.subString(latestAppDisplayVersion, 0, (appnLength - 1) );
        }
        return latestBuildName;
    }

    public static final String Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED = "Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED";
}
