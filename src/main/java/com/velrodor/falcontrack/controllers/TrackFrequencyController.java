/*
 * Edits how often the user's location is shared, as one of five presets or a custom interval in
 * milliseconds. Static maps translate between choice numbers, intervals and labels;
 * onDependenciesResolved reads the saved interval and sets the view to the matching preset or to a
 * custom value and unit. Click handlers and applyCustomValue change the frequency object in place,
 * then applyIntervalMillis saves the user's sharing configuration, reloads tracking, informs the
 * parent controller and closes the view. getResolvedLabel builds the display text for any
 * frequency without needing an instance.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.dtos.ShareFrequencyDTO;
import com.velrodor.falcontrack.views.ITrackFrequencyView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;

//_______________________________________________________________
public class TrackFrequencyController extends Presenter<ITrackFrequencyView>
{
    /**
     * The frequency object held by the user's sharing configuration; the click handlers change it
     * in place before saving.
     */
    private ShareFrequencyDTO frequencyConfig;

    /**
     * Preset intervals in milliseconds: 1 is 10 s, 2 is 90 s, 3 is 5 min, 4 is 15 min, 5 is 1 h; 0
     * stands for custom and maps to 0.
     */
    private static IGenericMap<Integer,Long> intervalByChoice;

    static
    {
        intervalByChoice = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
        intervalByChoice.put( 0, 0L );
        intervalByChoice.put( 1, 10 * 1000L );
        intervalByChoice.put( 2, 90 * 1000L );
        intervalByChoice.put( 3, 5 * 60 * 1000L );
        intervalByChoice.put( 4, 15 * 60 * 1000L );
        intervalByChoice.put( 5, 60 * 60 * 1000L );
    }

    /**
     * Reverse of the preset table with no entry for 0, so any interval that is not a preset
     * resolves to 0, the custom choice.
     */
    private static IGenericMap<Long, Integer> choiceByInterval;

    static
    {
        choiceByInterval = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
        choiceByInterval.put( 10 * 1000L, 1 );
        choiceByInterval.put( 90 * 1000L, 2 );
        choiceByInterval.put( 5 * 60 * 1000L, 3 );
        choiceByInterval.put( 15 * 60 * 1000L, 4 );
        choiceByInterval.put( 60 * 60 * 1000L, 5 );
    }

    /**
     * Label 0 is only a prefix; getResolvedLabel appends the custom interval to it.
     */
    private static IGenericMap<Integer, String> choiceLabels;

    static
    {
        choiceLabels = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
        choiceLabels.put( 0, "Custom - every " );
        choiceLabels.put( 1, "Live sharing - every 10-30s" );
        choiceLabels.put( 2, "Default sharing - every 90s");
        choiceLabels.put( 3, "City ride - every 5m");
        choiceLabels.put( 4, "Battery saving - every 15m" );
        choiceLabels.put( 5, "Stand by - every 1hr" );
    }

    /**
     * Expects mFrequencyChoice to be one of the keys 0 to 5 in intervalByChoice.
     */
    public static long  resolveChoiceToInterval( ShareFrequencyDTO frequencyDTO )
    {
        return intervalByChoice.get( frequencyDTO.mFrequencyChoice ).longValue();
    }

    public static int  resolveIntervalToChoice( ShareFrequencyDTO frequencyDTO )
    {
        // Looks up by stored interval, not by stored choice: 90000 ms gives 2, while 120000 ms has
        // no entry and gives 0.
        Integer integer = choiceByInterval.get( frequencyDTO.mFrequencyValue );
        return integer != null ? integer : 0;
    }

    public TrackFrequencyController(
            ITrackFrequencyView view
    )
    {
        super( view );
    }

    //___________________________________________________
    @Override
    public void onDependenciesResolved()
    {
        super.onDependenciesResolved();

        FTUserModel userModel= (FTUserModel) MessengerFactory.getInstance().getUserModel();
        LocationSharingConfigDTO locationSharingConfiguration = userModel.getLocationSharingConfiguration();
        this.frequencyConfig = locationSharingConfiguration.frequency;

        // Choice 0 covers both an unset value of 0 and a custom interval; only a non-zero value
        // fills the custom fields.
        int freqencyChoice = resolveIntervalToChoice( this.frequencyConfig );
        if( freqencyChoice == 0 )
        {
            // we have a custom time-interval.
            if( this.frequencyConfig.mFrequencyValue != 0 )
            {
                int timeValue;
                int timeUnit;
                long currentFrequency = this.frequencyConfig.mFrequencyValue;
                // Unit 0 is seconds, 1 minutes and 2 hours, as applyCustomValue reads them; 45000
                // ms gives 45 with unit 0.
                if( currentFrequency < 60 * 1000 )
                {
                    // value in seconds
                    timeUnit = 0;
                    timeValue = (int) ((currentFrequency / 1000));
                }
                else if( currentFrequency >= 60 * 1000
                        && currentFrequency < 60 * 60 * 1000
                )
                {
                    // value in minutes
                    timeUnit = 1;
                    // Minutes with leftover seconds switch to seconds: 150000 ms is 2 min 30 s and
                    // becomes 150 with unit 0.
                    timeValue = (int) ((currentFrequency / (60 * 1000)));
                    int remainderValue = (int) ((currentFrequency % (60 * 1000)) / 1000);
                    if( remainderValue != 0 )
                    {
                        timeValue = timeValue * 60 + remainderValue;
                        timeUnit = 0;
                    }
                }
                else
                {
                    // value in hours
                    timeUnit = 1;
                    // An even number of hours moves the unit from 1 to 2: 7200000 ms gives 2 with
                    // unit 2.
                    timeValue = (int) ((currentFrequency / (60 * 60 * 1000)));
                    int remainderValue = (int) ((currentFrequency % (60 * 60 * 1000)) / (60 * 1000));
                    // An hour value with extra minutes is shown in minutes. For example, 5400000
                    // ms is 1 h 30 min, which becomes 90 with unit 1.
                    if( currentFrequency % (60 * 1000) >= 1000 )
                    {
                        // Leftover seconds force whole seconds: 3630000 ms is 1 h 0 min 30 s and
                        // becomes 3630 with unit 0.
                        timeValue = (int) (currentFrequency / 1000);
                        timeUnit = 0;
                    }
                    else if( remainderValue != 0 )
                    {
                        timeValue = timeValue * 60 + remainderValue;
                    }
                    else
                    {
                        timeUnit++;
                    }
                }
               getView().setCustomValue( timeValue, timeUnit );
            }
        }
        else
        {
            getView().setSelectedChoice( freqencyChoice );
        }
    }

    //___________________________________________________
    public void onTimeUnitSelected( int timeUnit, String valueText )
    {
        // Empty text is ignored without a message here, unlike the done click, which reports it.
        if( mStringUtils.isNullOrEmpty( valueText ) ) return;
        applyCustomValue( timeUnit, valueText );
    }

    //_____________________________________
    public void     onLiveTrackingOption1Click()
    {
        // Each preset handler sets its choice and applies that preset's interval; option 3 applies
        // 300000 ms.
        frequencyConfig.mFrequencyChoice = 1;
        applyIntervalMillis( resolveChoiceToInterval( this.frequencyConfig ) );
    }

    //_____________________________________
    public void     onLiveTrackingOption2Click()
    {
        frequencyConfig.mFrequencyChoice = 2;
        applyIntervalMillis( resolveChoiceToInterval( this.frequencyConfig ) );
    }

    //_____________________________________
    public void     onLiveTrackingOption3Click()
    {
        frequencyConfig.mFrequencyChoice = 3;
        applyIntervalMillis( resolveChoiceToInterval( this.frequencyConfig ) );
    }

    //_____________________________________
    public void     onLiveTrackingOption4Click()
    {
        frequencyConfig.mFrequencyChoice = 4;
        applyIntervalMillis( resolveChoiceToInterval( this.frequencyConfig ) );
    }

    //_____________________________________
    public void     onLiveTrackingOption5Click()
    {
        frequencyConfig.mFrequencyChoice = 5;
        applyIntervalMillis( resolveChoiceToInterval( this.frequencyConfig ) );
    }

    //_____________________________________
    private void applyIntervalMillis( long timeInMillis )
    {
        // A new interval clears any share-until time or location, and the configuration is saved
        // before tracking reloads it.
        frequencyConfig.mFrequencyValue = timeInMillis;

        FTUserModel userModel= (FTUserModel) MessengerFactory.getInstance().getUserModel();
        LocationSharingConfigDTO locationSharingConfiguration = userModel.getLocationSharingConfiguration( );
        // reset in config
        locationSharingConfiguration.shareTillTimeInMillis = 0;
        locationSharingConfiguration.shareTillLocation = null;
        userModel.saveLocationSharingConfiguration( );

        LocationTracker.getInstance().loadTrackingConfiguration();
        // refresh
        UserTrackSettingsController parentController = (UserTrackSettingsController)mParentController;
        // mParentController must be a UserTrackSettingsController; it is told the new frequency
        // and then drops this controller before the view hides.
        parentController.onTrackFrequencyChanged( frequencyConfig );
        parentController.removeFragmentController( this );

        getView().hide();
    }

    //_____________________________________
    public void     onLiveTrackingDoneClick( int timeUnit, String valueText )
    {
        applyCustomValue( timeUnit, valueText );
    }

    //_____________________________________
    private void    applyCustomValue( int timeUnit, String valueText )
    {
        // Accepted ranges: at least 10 seconds, 1 to 1380 minutes, or 1 to 23 hours. Out-of-range
        // input shows a message and changes nothing.
        if( mStringUtils.isNullOrEmpty( valueText ) )
        {
            getView().showInfoMessage( "Please enter the interval value." );
            return;
        }

        // valueText holds the typed number, read in the unit given by timeUnit (0 = seconds,
        // 1 = minutes, 2 = hours).
        long timeInMillis = mStringUtils.parseLong( valueText );
        // Seconds below 10 are rejected; 30 becomes 30000 ms.
        if( timeUnit == 0 )
        {
            // seconds
            if( timeInMillis < 10 )
            {
                    getView().showInfoMessage( "Interval < 10sec not supported by device" );
                return;
            }
            else
            {
                // finite valid value
                // convert seconds to millis
                timeInMillis = ( timeInMillis * 1000);
            }
        }
        else if( timeUnit == 1 )
        {
            // Five minutes becomes 300000 ms.
            if( timeInMillis == 0 )
            {
                getView().showInfoMessage( "Interval should not be ZERO" );
                return;
            }
            else if( timeInMillis > 23 * 60 )
            {
                getView().showInfoMessage( "Interval should be <= 1380mins(23hrs)" );
                return;
            }
            else
            {
                // convert minutes to millis
                timeInMillis = ( timeInMillis * 60 * 1000);
            }
        }
        else if( timeUnit == 2 )
        {
            // Two hours becomes 7200000 ms.
            if( timeInMillis == 0 )
            {
                getView().showInfoMessage( "Interval should not be ZERO" );
                return;
            }
            else if( timeInMillis > 23 )
            {
                // hours
                getView().showInfoMessage( "Interval should be <= 23hr" );
                return;
            }
            else
            {
                // convert hours to millis
                timeInMillis = ( timeInMillis * 60 * 60 * 1000);
            }
        }

        // Choice 0 marks the value as custom, and resolveIntervalToChoice still maps a custom
        // value that equals a preset back to that preset.
        frequencyConfig.mFrequencyChoice = 0;
        applyIntervalMillis( timeInMillis );
    }

    //_____________________________________
    public static  String     getResolvedLabel( ShareFrequencyDTO shareFrequencyDTO, boolean shortVersion )
    {
        // Preset intervals get their fixed label. The short version upper-cases the text before
        // the first "-", adds "/", and joins the remaining pieces back with "-".
        int freqencyChoice = resolveIntervalToChoice( shareFrequencyDTO );

        if( freqencyChoice != 0 )
        {
            String choiceLabelInfo = choiceLabels.get( freqencyChoice );
            if( shortVersion )
            {
                   IGenericList<String> choiceDetails = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils( ).splitXWithY( choiceLabelInfo, "-" );
                   choiceLabelInfo = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils( ).toUpperCaseOfX( choiceDetails.get( 0 ) ) + "/";
                   for( int i = 1; i < choiceDetails.size( ); i++ )
                   {
                        choiceLabelInfo += "-" + choiceDetails.get( i );
                   }
            }
            return choiceLabelInfo;
        }
        else
        {
            // An interval of 0 with no preset means nothing is set, so a generic caption is
            // returned.
            if( shareFrequencyDTO.mFrequencyValue == 0 )
            {
                return "Tracking frequency";
            }
            else
            {
                // The short version puts "/" straight after the custom prefix, ahead of the
                // interval text.
                String choiceLabelInfo = choiceLabels.get( 0 ) + ( shortVersion ? "/" : "" );

                // we have a custom time-interval.
                int timeValue;
                long frequencyValue = shareFrequencyDTO.mFrequencyValue;
                if( frequencyValue < 60 * 1000 )
                {
                    // value in seconds
                    choiceLabelInfo += ( frequencyValue / 1000 ) + "s";
                }
                else if( frequencyValue >= 60 * 1000
                        && frequencyValue < 60 * 60 * 1000
                )
                {
                    // value in minutes and seconds
                    timeValue = (int) ((frequencyValue / (60 * 1000)));
                    // Minutes with leftover seconds are shown in seconds: 150000 ms gives "150s",
                    // while 120000 ms gives "2m".
                    int remainderValue = (int) ((frequencyValue % (60 * 1000)) / 1000);
                    if( remainderValue > 0 )
                    {
                        timeValue = timeValue * 60 + remainderValue;
                        choiceLabelInfo += timeValue + "s";
                    }
                    else
                    {
                        choiceLabelInfo += timeValue + "m";
                    }
                }
                else
                {
                    // value in hours and minutes
                    timeValue = (int) ((frequencyValue / (60 * 60 * 1000)));
                    int remainderValue = (int) ((frequencyValue % (60 * 60 * 1000)) / (60 * 1000));
                    // For example, 5400000 ms gives "1hr 30m".
                    if( remainderValue > 0 )
                    {
                        choiceLabelInfo += timeValue + "hr " + remainderValue + "m";
                    }
                    else
                    {
                        choiceLabelInfo += timeValue + "hr";
                    }
                }
                return choiceLabelInfo;
            }
        }
    }
}
