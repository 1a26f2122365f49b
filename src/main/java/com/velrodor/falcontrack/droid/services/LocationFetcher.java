/*
 * Keeps the device's location sources running and answers location queries. getBestLocation picks
 * between the last-known GPS and network fixes. startUpdates registers this listener with both
 * providers, plus one satellite-status monitor chosen by SDK level, and stopUpdates tears all of
 * that down. The monitors count the satellites used in the current fix and publish start, stop and
 * first-fix events as GpsStatusEvent on the platform event bus. Provider callbacks record each
 * provider's status and enabled flag in a ProviderState, and the requesting flag makes repeat
 * startUpdates calls no-ops until stopUpdates runs.
 */
package com.velrodor.falcontrack.droid.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.events.GpsStatusEvent;

import java.util.Iterator;

final class LocationFetcher implements LocationListener {
	private Context context;
	private GpsStatusMonitor gpsStatusMonitor;
	private GnssStatusMonitor gnssMonitor;

	/**
	 * True between startUpdates and stopUpdates, so a second startUpdates cannot register the
	 * listener or a monitor twice.
	 */
	private boolean requesting;

	private ProviderState gpsProvider;
	private ProviderState networkProvider;

	LocationFetcher(Context c){
		context = c;
		gpsProvider = new ProviderState(LocationManager.GPS_PROVIDER);
		networkProvider = new ProviderState(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Returns null when neither enabled provider has a last-known fix. The GPS fix wins when it is
	 * more than 10 s newer, and the network fix wins when the GPS fix is more than 10 s older.
	 * Inside that window accuracy decides: if GPS is 5 s newer with accuracy 30 m against network
	 * 20 m, the delta is 10, so GPS counts as less accurate and the network fix is returned unless
	 * both fixes report the same provider name.
	 */
	public final Location getBestLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Location gpsLocation = getLastKnownLocationIfEnabled(LocationManager.GPS_PROVIDER, locationManager);
		Location networkLocation = getLastKnownLocationIfEnabled(LocationManager.NETWORK_PROVIDER, locationManager);

		// If either is null, return the other
		if (gpsLocation == null || networkLocation == null) {
			return gpsLocation != null ? gpsLocation : networkLocation;
		}

		// If both exist return the most recent unless they are basically the same
		int accuracyDelta = (int)(gpsLocation.getAccuracy() - networkLocation.getAccuracy());
		// Fix times are in milliseconds, so this is a 10 second window in either direction.
		boolean isSignificantlyNewer = gpsLocation.getTime() - networkLocation.getTime() > 10 * 1000;
		boolean isSignificantlyOlder = gpsLocation.getTime() - networkLocation.getTime() < -10 * 1000;

		// Equal times count as not newer, and then GPS is kept only when it is strictly more
		// accurate.
		boolean isNewer = gpsLocation.getTime() - networkLocation.getTime() > 0;

		if (isSignificantlyNewer) {
			return gpsLocation;
		} else if (isSignificantlyOlder) {
			return networkLocation;
		}

		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// When GPS is more than 200 m worse, a newer GPS fix loses even if both fixes share a
		// provider name.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Determine location quality
		String gpsLocationProvider = gpsLocation.getProvider();
		String networkLocationProvider = networkLocation.getProvider();
		boolean providerSame = gpsLocationProvider == null ? networkLocationProvider == null : gpsLocationProvider.equals(networkLocationProvider);
		if (isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && providerSame) {
			return gpsLocation;
		}
		return networkLocation;
	}

	/**
	 * Reads from whichever monitor startUpdates created, and returns 0 before startUpdates or
	 * after stopUpdates because both monitors are null then.
	 */
	final int getUsedSatelliteCount(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssMonitor != null){
			return gnssMonitor.usedInFixCount;
		}
		if (gpsStatusMonitor != null){
			return gpsStatusMonitor.usedInFixCount;
		}
		return 0;
	}


	final void startUpdates(){
		System.out.println("LocationFetchService : requestLocationUpdates ");
		if (requesting) {
			System.out.println("LocationFetchService : requestLocationUpdates ignored");
			return;
		}
		requesting = true;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// A 1 ms minimum interval and 0 m minimum distance ask for every update; both
		// registrations share this listener, so the one removeUpdates call in stopUpdates ends
		// both.
		locationManager.requestLocationUpdates(networkProvider.provider, 1L, 0, this);
		locationManager.requestLocationUpdates(gpsProvider.provider, 1L, 0, this);

		// GnssStatus callbacks exist only from Android N; older releases use the GpsStatus
		// listener instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			gnssMonitor = new GnssStatusMonitor(context);
		} else {
			gpsStatusMonitor = new GpsStatusMonitor(context);
		}
	}

	/**
	 * Nulling the monitors after stopping them makes getUsedSatelliteCount return 0 and lets a
	 * later startUpdates build fresh ones.
	 */
	final void stopUpdates(){
		requesting = false;
		if (gpsStatusMonitor != null){
			gpsStatusMonitor.stop();
			gpsStatusMonitor = null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && gnssMonitor != null){
			gnssMonitor.stop();
			gnssMonitor = null;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		System.out.println("LocationFetchService : removeUpdates");
		locationManager.removeUpdates(this);
	}

	/**
	 * A disabled provider yields null, so getBestLocation never picks a fix from it.
	 */
	private static Location getLastKnownLocationIfEnabled(String provider, LocationManager locationManager) {
		if (!locationManager.isProviderEnabled(provider)) {
			return null;
		}
		return locationManager.getLastKnownLocation(provider);
	}

	@Override
	public final void onLocationChanged(Location location) {
	}
	/**
	 * Status reports for providers other than GPS and network are ignored.
	 */
	@Override
	public final void onStatusChanged(String provider, int status, Bundle bundle) {
		if (provider.equals(LocationManager.GPS_PROVIDER)){
			gpsProvider.state = status;
		}else if (provider.equals(LocationManager.NETWORK_PROVIDER)){
			networkProvider.state = status;
		}
	}
	@Override
	public final void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)){
			gpsProvider.enabled = true;
		}else if (provider.equals(LocationManager.NETWORK_PROVIDER)){
			networkProvider.enabled = true;
		}
	}
	@Override
	public final void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)){
			gpsProvider.enabled = false;
		}else if (provider.equals(LocationManager.NETWORK_PROVIDER)){
			networkProvider.enabled = false;
		}
	}

	/**
	 * Only the name is set at construction, so enabled stays false and state stays 0 until the
	 * matching callback fires.
	 */
	private static final class ProviderState{
		public String provider;
		public int state;
		public boolean enabled;

		ProviderState(String p){
			provider = p;
		}

		@Override
		public final String toString() {
			return "LocationProvider{" +
					"provider='" + provider + '\'' +
					", state=" + (state == LocationProvider.AVAILABLE ? "AVAILABLE" : (state == LocationProvider.TEMPORARILY_UNAVAILABLE ? "TEMPORARILY_UNAVAILABLE" : (state == LocationProvider.OUT_OF_SERVICE ? "OUT_OF_SERVICE" : "UNKNOWN"))) +
					", enabled=" + enabled +
					'}';
		}
	}

	/**
	 * Registering in the constructor starts the callbacks at once, so every instance must be
	 * stopped to unregister it. Events are recorded with the GpsStatus constants, so both monitors
	 * publish the same event codes.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	private static final class GnssStatusMonitor extends GnssStatus.Callback {
		private Context context;

		int lastEvent;
		int timeToFirstFix;
		int usedInFixCount;

		GnssStatusMonitor(Context context){
			this.context = context;

			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.registerGnssStatusCallback(this);
		}

		final void stop(){
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.unregisterGnssStatusCallback(this);
		}

		@Override
		public final void onStarted() {
			lastEvent = GpsStatus.GPS_EVENT_STARTED;
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(new GpsStatusEvent(GpsStatus.GPS_EVENT_STARTED, 0));
		}

		@Override
		public final void onStopped() {
			lastEvent = GpsStatus.GPS_EVENT_STOPPED;
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(new GpsStatusEvent(GpsStatus.GPS_EVENT_STOPPED, 0));
		}

		@Override
		public final void onFirstFix(int ttffMillis) {
			lastEvent = GpsStatus.GPS_EVENT_FIRST_FIX;
			timeToFirstFix = ttffMillis;
			MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(new GpsStatusEvent(GpsStatus.GPS_EVENT_FIRST_FIX, timeToFirstFix));
		}

		/**
		 * Only updates the count and publishes no event; for example, 12 satellites reported with
		 * 7 used in the fix gives usedInFixCount 7.
		 */
		@Override
		public final void onSatelliteStatusChanged(GnssStatus status) {
			lastEvent = GpsStatus.GPS_EVENT_SATELLITE_STATUS;
			final int satellites = status.getSatelliteCount();
			int count = 0;
			for(int i =0 ;i<satellites; i++){
				if (status.usedInFix(i)){
					count ++;
				}
			}
			usedInFixCount = count;
		}

	}

	/**
	 * Registers itself in the constructor; stop clears locationManager, so any callback that still
	 * arrives afterwards returns at the null check.
	 */
	private static final class GpsStatusMonitor implements GpsStatus.Listener, GpsStatus.NmeaListener {
		private GpsStatus gpsStatus;
		private int lastEvent;
		private int timeToFirstFix;
		private int usedInFixCount;

		private LocationManager locationManager;

		GpsStatusMonitor(Context context){
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.addGpsStatusListener(this);
		}

		final void stop(){
			locationManager.removeGpsStatusListener(this);
			locationManager = null;
		}

		@Override
		public final void onGpsStatusChanged(int event) {
			if (locationManager == null){
				return;
			}
			// Passing the previous GpsStatus back lets the manager refill it rather than allocate
			// a new one for each event.
			gpsStatus = locationManager.getGpsStatus(gpsStatus);
			lastEvent = event;
			IEventBus eventBus = MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus();
			// Only the first-fix event carries a value, the time to first fix in ms; start and
			// stop publish 0, and satellite status only updates the count.
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				timeToFirstFix = gpsStatus.getTimeToFirstFix();
				eventBus.publish(new GpsStatusEvent(GpsStatus.GPS_EVENT_FIRST_FIX, timeToFirstFix));
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
				Iterator<GpsSatellite> iterator = satellites.iterator();
				int count = 0;
				while (iterator.hasNext()){
					GpsSatellite gpsSatellite = iterator.next();
					if (gpsSatellite.usedInFix()){
						count ++;
					}
				}
				usedInFixCount = count;
				break;
				case GpsStatus.GPS_EVENT_STARTED:
					eventBus.publish(new GpsStatusEvent(GpsStatus.GPS_EVENT_STARTED, 0));
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					eventBus.publish(new GpsStatusEvent(GpsStatus.GPS_EVENT_STOPPED, 0));
					break;
			}
		}

		@Override
		public final void onNmeaReceived(long timestamp, String nmea) {
		}

	}

}
