/*
 * Serves as the Android map screen behind AddGeoController, where a circle or polygon geofence is
 * drawn and edited. It passes user input to the controller: taps on the draw labels, the location
 * button, the address field, the client spinner, the delete menu and drags on the drawing panel.
 * It then carries out the controller's requests to move the camera, add shapes, show dialogs,
 * search places and save map snapshots. onCreate builds the views and requests the map
 * asynchronously, and onCreateController loads the controller from the intent extras. onMapReady
 * then stores the map and registers the camera listeners, and most other methods dereference map,
 * so they rely on it having run.
 */
package com.velrodor.falcontrack.droid.ui.geofence;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.collections.GenericMap;
import com.tortalia.droid.core.VanilaAppCompatActivity;
import com.tortalia.droid.location.CircleOptionsWrapper;
import com.tortalia.droid.location.CircleWrapper;
import com.tortalia.droid.location.LatLngBoundsWrapper;
import com.tortalia.droid.location.MarkerOptionsWrapper;
import com.tortalia.droid.location.MarkerWrapper;
import com.tortalia.droid.location.PolygonOptionsWrapper;
import com.tortalia.droid.location.PolygonWrapper;
import com.tortalia.droid.location.PolylineOptionsWrapper;
import com.tortalia.droid.location.PolylineWrapper;
import com.tortalia.droid.util.ViewUtils;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.mobile.location.ICircle;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IPolygon;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.IPolyline;
import com.tortalia.mobile.location.IPolylineOptions;
import com.tortalia.mobile.location.IVanilaMapCallbacks;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.droid.text.AfterTextChangeWatcher;
import com.velrodor.falcontrack.controllers.AddGeoController;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.droid.services.LocationUpdateService;
import com.velrodor.falcontrack.droid.util.MapUtils;
import com.velrodor.falcontrack.droid.util.RadarOverlayView;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.viewmodel.IGoogleMapCallbacks;
import com.velrodor.falcontrack.views.IAddGeoView;
import com.velrodor.messenger.droid.util.ViewCompatUtil;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class AddGeoActivity extends VanilaAppCompatActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener,GoogleMap.CancelableCallback,GoogleMap.OnCameraIdleListener,GoogleMap.OnCameraMoveCanceledListener,GoogleMap.OnCameraMoveListener,GoogleMap.OnCameraMoveStartedListener,GoogleMap.OnMapLoadedCallback,OnMapReadyCallback, IAddGeoView{

	public static final String TAG = AddGeoActivity.class.getCanonicalName();
	/**
	 * Intent extra keys read in onCreateController, where each value is cast to MemberDTO,
	 * GroupDTO or GeoDTO respectively.
	 */
	public static final String EXTRA_MEMBER = "EXTRA_MEMBER";
	public static final String EXTRA_GROUP = "EXTRA_GROUP";
	public static final String EXTRA_GEO = "EXTRA_GEO";

	private TextView headerText;
	private Handler handler;
	/**
	 * Last delayed camera move posted by animateCameraToLocation; it clears itself when it runs,
	 * and each new call overwrites it.
	 */
	private Runnable pendingRunnable;
	/**
	 * Bounds update currently animating from animateCameraBounds; onCancel applies it instantly so
	 * the camera still reaches the target, and onFinish discards it.
	 */
	private CameraUpdate pendingCameraUpdate;
	RelativeLayout mapContainerLayout;
	private IGoogleMapCallbacks mapCallbacks;
	private GoogleMap map;
	private DrawingPanel drawingPanel ;
	private DrawingDragListener dragListener;
	/**
	 * Maps each Marker added through addMarker to the options it was built from; entries are only
	 * ever added here.
	 */
	private IGenericMap<Marker, IMarkerOptions> markerOptionsMap;
	private LinearLayout mapOptionsLayout;
	private ImageButton myLocationButton;
	private AddGeoBottomViewWrapper bottomViewWrapper;
	AddGeoController controller;
	private EditText addressField;
	/**
	 * Its ignore flag is raised before a programmatic setText so the resulting change can be told
	 * apart from typing.
	 */
	private AfterTextChangeWatcher addressWatcher;
	private RadarOverlayView radarView;
	/**
	 * Map circle behind a circle geofence, created hidden by setGeoCircleValues and null until
	 * then; its center is kept under the radar overlay's center as the camera moves.
	 */
	private Circle circle;
	/**
	 * Last place picked in the autocomplete screen; set in onActivityResult and read by getLatLng.
	 */
	private Place place;
	/**
	 * Identifies the place search result in onActivityResult, so it must differ from the other
	 * request code checked there (the location settings one).
	 */
	private final int placeRequestCode = 2000;
	private ProgressDialog progressDialog;
	/**
	 * Read by onPrepareOptionsMenu to decide whether the delete action shows.
	 */
	private boolean deleteMenuHidden;
	private Spinner clientSpinner;
	AlertDialog deleteDialog;
	private TextView deleteLabel;
	private ArrayAdapter<MultiTenantClientDTO> clientAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the thread running onCreate, so the delayed camera move posted on it runs
		// there too.
		handler = new Handler();
		markerOptionsMap = new GenericMap<>();
		setContentView(R.layout.add_geo_view);
		setupToolBar();

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geofence_map_fragment)).getMapAsync(this);
		mapContainerLayout = (RelativeLayout) findViewById(R.id.geofence_map_container_layout);
		mapOptionsLayout = (LinearLayout) findViewById(R.id.geofence_map_interaction_options_layout);

		View label = mapOptionsLayout.findViewById(R.id.addgeo_drawcircle_label);
		label.setOnClickListener(this);
		label = mapOptionsLayout.findViewById(R.id.addgeo_drawpolygon_label);
		label.setOnClickListener(this);

		// The drawing panel overlays the map below the top bar and starts hidden; showCanvasView
		// and setGeoPolygonValues make it visible.
		drawingPanel = new DrawingPanel(this);
		drawingPanel.setStrokeColor(ContextCompat.getColor(getApplicationContext(),R.color.normal));
		drawingPanel.setStrokeWidth(15);
		drawingPanel.setBackgroundColor(Color.parseColor("#20000000"));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW,R.id.geoconfig_draw_circle_top_bar);
		mapContainerLayout.addView(drawingPanel,params);
		drawingPanel.setVisibility(View.GONE);

		radarView = (RadarOverlayView) findViewById(R.id.geoconfig_radar_circle);
		addressField = (EditText) findViewById(R.id.geoconfig_draw_circle_map_center_location_address);
		ViewCompatUtil.setCompoundDrawablesWithIntrinsicBounds(addressField,Color.parseColor("#757575"),-1,-1,-1);
		addressField.clearFocus();
		// Clicking the address field doesn't start editing here; the click is handed to the
		// controller.
		addressField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.onPlaceFieldClick();
			}
		});

		// The watcher only resets the ignore flag set by setPlaceSearchResultLabel; typed text
		// triggers nothing else.
		addressField.addTextChangedListener(addressWatcher = new AfterTextChangeWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if(ignore){
					ignore = false;
				}
			}
		});



		myLocationButton = (ImageButton) findViewById(R.id.geoconfig_my_location_button);
		ViewCompatUtil.setDrawableTintByFix(myLocationButton.getBackground(),getApplicationContext(),R.color.white);
		myLocationButton.setOnClickListener(this);
		View geoPropertiesView = findViewById(R.id.geofence_interest_bottom_sheet);
		bottomViewWrapper = new AddGeoBottomViewWrapper(this,geoPropertiesView);

		// bringToFront raises each view within its own parent, so views added earlier in the same
		// parent, like the drawing panel, don't cover them.
		mapOptionsLayout.bringToFront();
		geoPropertiesView.bringToFront();
		myLocationButton.bringToFront();
	}

	@SuppressWarnings("SuspiciousMethodCalls")
	@Override
	protected void onCreateController(String controllerId, Bundle extras) {
		super.onCreateController(controllerId, extras);
		controller = (AddGeoController) mController;
		MemberDTO member = (MemberDTO) getIntent().getSerializableExtra(EXTRA_MEMBER);
		GroupDTO group = (GroupDTO) getIntent().getSerializableExtra(EXTRA_GROUP);
		IGenericList<GroupDTO> groupList = GeoConfigCache.getInstance().getGeoGroupList();
		if(groupList.contains(group)){
			group = groupList.get(groupList.indexOf(group));
		}else if(group != null){
			GroupModel.getInstance().enrich(group);
		}
		GeoDTO geofence = (GeoDTO) getIntent().getSerializableExtra(EXTRA_GEO);
		controller.loadWith(member,group,geofence);
	}

	/**
	 * Inflates a custom header into the toolbar and makes the navigation button behave like back.
	 * The client spinner lives inside this header, which is why it is looked up from the inflated
	 * view.
	 */
	public void setupToolBar(){
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.toolbar_add_geo_view,null);
		headerText = (TextView) view.findViewById(R.id.toolbar_header_text);
		toolbar.addView(view);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if(getSupportActionBar() != null){
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		clientSpinner = (Spinner) view.findViewById(R.id.spinnerClientListView);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.addgeo_drawcircle_label){
			controller.onDrawCircleGeoClick();
		}else if(v.getId() == R.id.addgeo_drawpolygon_label){
			controller.onDrawPolygonGeoClick();
		}else if(v.getId() == R.id.geoconfig_my_location_button){
			controller.onMyLocationButtonClick();
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		if(googleMap == null){
			controller.onGoogleMapsNotAvailable();
			return;
		}
		controller.onGoogleMapsAvailable();
		((AddGeoMapFragment) getSupportFragmentManager().findFragmentById(R.id.geofence_map_fragment)).setListener(new AddGeoMapFragment.OnTouchListener() {
			@Override
			public void onTouch() {
				if(mapOptionsLayout.getVisibility() == View.GONE){
					mapOptionsLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		map.setOnMapLoadedCallback(this);
		map.setOnCameraIdleListener(this);
		map.setOnCameraMoveStartedListener(this);
		map.setOnCameraMoveListener(this);
		map.setOnCameraMoveCanceledListener(this);
		dragListener = new DrawingDragListener();
		map.getUiSettings().setAllGesturesEnabled(true);
	}

	@Override
	public void onMapLoaded() {
		if(this.map != null){
			controller.onMapLoaded();
		}
	}

	@Override
	public void setCallbacksListener(IVanilaMapCallbacks callback) {
		mapCallbacks = (IGoogleMapCallbacks) callback;
	}

	@Override
	public void setUpMapWithType(int vanilaMapType){
		map.setMapType(vanilaMapType);
	}

	@Override
	public void loadMapWith(double lat, double lng, float cameraZoomLevel) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), cameraZoomLevel);
		this.map.moveCamera(cameraUpdate);
	}

    @Override
    public void animateCamera(VanilaLocation location, float cameraZoomLevel) {
		Log.i(TAG, "animateCamera zoomLevel : " + cameraZoomLevel);
		LatLng mapCenter = new LatLng(location.latitude, location.longitude);
		// Keeps north up with bearing 0 and a tilt of 1 degree.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(mapCenter).zoom(cameraZoomLevel).bearing(0).tilt(1).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

	@Override
	public void animateCameraBounds(ILatLngBounds bounds, int mapPadding) {
		Log.i(TAG, "animateCameraBounds");
		LatLngBoundsWrapper boundsWrapper = (LatLngBoundsWrapper) bounds;
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setTiltGesturesEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsWrapper.mBounds, mapPadding);
		pendingCameraUpdate = cameraUpdate;
		map.animateCamera(cameraUpdate,this);
	}

    @Override
    public void animateCameraToLocation(final VanilaLocation location) {
        Log.i(TAG, "animateCameraToLocation");
        handler.postDelayed(pendingRunnable = new Runnable() {
            @Override
            public void run() {
                CameraUpdate moveToCurrentLocationCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), map.getCameraPosition().zoom);
                map.animateCamera(moveToCurrentLocationCameraUpdate);
                pendingRunnable = null;
            }
        }, 1000);
    }

	@Override
	public void handleAnyNativeChangesDueToAnimationCancel(){
		//Stop any pending delayed camera animation
		handler.removeCallbacks(pendingRunnable);
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		String message = "UNKNOWN_REASON";
		switch (reason){
			case REASON_GESTURE:
				message = "GESTURE";
				break;
			case REASON_API_ANIMATION:
				message = "API_ANIMATION";
				break;
			case REASON_DEVELOPER_ANIMATION:
				message = "DEVELOPER_ANIMATION";
				break;
		}

		Log.i(TAG, "onCameraMoveStarted(" + message + ")");
		if(this.mapCallbacks != null){
			mapCallbacks.onCameraMoveStarted();
		}
	}

	@Override
	public void onCameraMove() {
		if(circle != null) {
			LatLng latLng = map.getProjection().fromScreenLocation(new Point(radarView.getCenterX(),
					radarView.getCenterY()));
			circle.setCenter(latLng);
		}
		if(this.mapCallbacks != null){
			controller.onCameraMove();
		}
	}

	@Override
	public void onCameraMoveCanceled(){
		Log.i(TAG, "onCameraMoveCanceled");
		if(this.mapCallbacks != null){
			mapCallbacks.onCameraPositionChange(map.getCameraPosition().zoom);
		}
	}

	@Override
	public void onCameraIdle() {
		Log.i(TAG, "onCameraIdle " + map.getCameraPosition().zoom);
		if(this.mapCallbacks != null && map.getCameraPosition() != null){
			mapCallbacks.onCameraPositionChange(map.getCameraPosition().zoom);
		}
	}

	@Override
	public void onFinish() {
		Log.i(TAG, "onFinish");
		pendingCameraUpdate = null;
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(true);
		map.getUiSettings().setTiltGesturesEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		mapCallbacks.onAnimationComplete();
	}

	@Override
	public void onCancel() {
		Log.i(TAG,"onCancel");
		if(pendingCameraUpdate != null){
			map.moveCamera(pendingCameraUpdate);
			pendingCameraUpdate = null;
		}
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(true);
		map.getUiSettings().setTiltGesturesEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		mapCallbacks.onAnimationCancel();
	}

	@Override
	public void stopAnimation(){
		if(map == null){
			return;
		}
		map.stopAnimation();
	}


	@Override
	public IPolyline addPolyline(IPolylineOptions options) {
		options.getParams().zIndex = 10.0F;
		options.build();
		PolylineOptionsWrapper wrapper = (PolylineOptionsWrapper) options;
		Polyline polyline = map.addPolyline(wrapper.mOptions);
		return new PolylineWrapper(polyline,options.getParams());
	}

	@Override
	public IPolygon addPolygon(IPolygonOptions options) {
		options.getParams().zIndex = 10.0F;
		options.build();
		PolygonOptionsWrapper wrapper = (PolygonOptionsWrapper) options;
		Polygon polygon = map.addPolygon(wrapper.mOptions);
		return new PolygonWrapper(polygon,options);
	}

	@Override
	public IMarker addMarker(IMarkerOptions options) {
		options.build();
		MarkerOptionsWrapper wrapper = (MarkerOptionsWrapper) options;
		Marker marker = map.addMarker(wrapper.mOptions);
		markerOptionsMap.put(marker,options);
		return new MarkerWrapper(marker,options.getParams());
	}

	@Override
	public ICircle addCircle(ICircleOptions options) {
		options.build();
		CircleOptionsWrapper wrapper = (CircleOptionsWrapper) options;
		Circle circle = map.addCircle(wrapper.mOptions);
		return new CircleWrapper(circle,options.getParams());
	}

	@Override
	public void clearMap() {
		if(map != null){
			map.clear();
		}
	}

	@Override
	public void showProgress(String message, boolean show) {
		if(show){
			if(progressDialog != null){
				progressDialog.cancel();
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setCanceledOnTouchOutside(false);
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	@Override
	public void getStaticMapAsync() {
		GoogleMap.SnapshotReadyCallback snapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
			@Override
			public void onSnapshotReady(Bitmap bitmap) {
				controller.onMapSnapshotAvailable(bitmap);
			}
		};
		map.snapshot(snapshotReadyCallback);
	}

	@Override
	public String getFilesOutputPath(String withOutputFormat) {
		return "file://" + Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_PICTURES+
				"/"+ "falcontrack" + "/" + withOutputFormat + ".jpg";
	}

	@Override
	public void dispatchShowViewGeoView(GeoDTO geo) {
		bottomViewWrapper.showViewGeoView(geo);
	}

	@Override
	public void writeBitmapToPath(Object image, String path) {
		OutputStream output = null;
		Bitmap bitmap = (Bitmap) image;
		Uri uri = Uri.parse(path);
		try {
			new File(uri.getPath()).getParentFile().mkdirs();
			output = getApplicationContext().getContentResolver().openOutputStream(uri);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		}catch (FileNotFoundException fe){
			fe.printStackTrace();
		}finally {
			if(output != null){
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void showPlaceSearchView() {
		AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
				.setTypeFilter(2)
				.build();
		Intent intent = null;
		try {
			intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
					.setFilter(typeFilter)
					.build(this);
			startActivityForResult(intent, placeRequestCode);
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every cancelled result returns here, and a cancel of the location settings request is reported as
	 * cancelled location sharing. The selected place is stored because getLatLng reads it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_CANCELED){
			if(requestCode == LocationUpdateService.ON_ACTIVITY_RESULT_LOCATION_REQUEST_CODE){
				controller.onCancelledLocationSharing();
			}
			return;
		}
		// Non-cancelled results for the place request: success stores the place and reports its
		// name and coordinates, and an autocomplete error passes its status message to the
		// controller.
		if(requestCode == placeRequestCode){
			if (resultCode == RESULT_OK) {
				place = PlaceAutocomplete.getPlace(getApplicationContext(), data);
				VanilaLocation location = getLatLng();
				String name = place.getName().toString();
				controller.onPlaceSearchResultClick(name,location);
			}else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
				Status status = PlaceAutocomplete.getStatus(getApplicationContext(), data);
				String message = status.getStatusMessage();
				controller.onPlaceSearchError(message);
			} else if (resultCode == RESULT_CANCELED) {
				System.out.println("CheckInActivity : onPlaceSelectResult() : " +
						"The user canceled the operation ");
			}
		}
	}

	@Override
	public VanilaLocation getLatLng() {
		LatLng googleLatLng = place.getLatLng();
		VanilaLocation location = new VanilaLocation();
		location.latitude = googleLatLng.latitude;
		location.longitude = googleLatLng.longitude;
		return location;
	}

	@Override
	public void setPlaceSearchResultLabel(String resultLabel) {
		addressWatcher.ignore = true;
		addressField.setText(resultLabel);
		addressField.setTextColor(Color.parseColor("#424242"));
		addressField.setSelection(resultLabel.length());

	}

	@Override
	public void showErrorMessage(String errorMessage) {
		Toast.makeText(getApplicationContext(),errorMessage,Toast.LENGTH_LONG).show();
	}

	@Override
	public void showCanvasView() {
		mapOptionsLayout.setVisibility(View.VISIBLE);
		drawingPanel.setVisibility(View.VISIBLE);
		drawingPanel.clear();
	}

	@Override
	public void hideCanvasView() {
		drawingPanel.setVisibility(View.GONE);
		drawingPanel.clear();
	}

	@Override
	public void setGeoCircleValues(VanilaLocation vanilaLocation, float zoomLevel, float geoRadius){
		drawingPanel.setOnDrawingListener(null);
		drawingPanel.clear();
		LatLng location = new LatLng(vanilaLocation.latitude,vanilaLocation.longitude);
		CircleOptions options = new CircleOptions();
		options.center(location).strokeWidth(10).strokeColor(Color.BLACK).fillColor(Color.GREEN).clickable(true);
		if(geoRadius > 0){
			options.radius(geoRadius);
		}
		circle = map.addCircle(options);
		circle.setVisible(false);
		radarView.setVisibility(View.VISIBLE);
		drawingPanel.setVisibility(View.INVISIBLE);
		radarView.setZoomLevel(zoomLevel);
		double pixelsPerMeter = pixelsPerMeterAt(location.latitude,zoomLevel);
		radarView.setPixelsPerMeter(pixelsPerMeter);
	}

	@Override
	public void setGeoPolygonValues(VanilaLocation location, float zoomLevel) {
		if(circle != null) {
			circle.setVisible(false);
		}
		radarView.setVisibility(View.GONE);
		drawingPanel.setOnDrawingListener(dragListener);
		drawingPanel.clear();
		drawingPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void setGeoCircleRadius(float geoRadius){
		if(circle == null){
			setGeoCircleValues(getMapCenter(),map.getCameraPosition().zoom,(int)geoRadius);
		}
		circle.setRadius(geoRadius);
		radarView.setRadius(geoRadius / 6);
		radarView.invalidate();
		bottomViewWrapper.setRadiusProgress(geoRadius);
	}

	@Override
	public void handleZoomChangeToRadarView() {
		LatLng mapCenter = map.getProjection().fromScreenLocation(new Point(radarView.getCenterX(),
				radarView.getCenterY()));
		float zoomLevel = map.getCameraPosition().zoom;
		radarView.setZoomLevel(zoomLevel);
		double pixelsPerMeter = pixelsPerMeterAt(mapCenter.latitude,zoomLevel);
		radarView.setPixelsPerMeter(pixelsPerMeter);
		radarView.invalidate();
		if(circle != null)
		circle.setCenter(mapCenter);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		controller.onGeoDrawCircleRadiusChange(progress);
	}

	@Override
	public float getRadarViewRadiusInPx() {
		return radarView.getCircleRadius();
	}

	@Override
	public void setUpdateRadiusUnitValue(String radiusUnit){
		bottomViewWrapper.setRadiusUnit(radiusUnit);
	}

	@Override
	public void loadGeoAddress(final VanilaLocation location) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				String address = MapUtils.getGeoAddress(getApplicationContext(), location.latitude, location.longitude);
				location.geoAddress = address;
				if(TextUtils.isEmpty(location.geoAddress)){
					controller.echoNoLocationInfoAvailable();
				}else{
					controller.echoLoadGeoAddress(location);
				}

			}
		});
	}


	@Override
	public void setGeoAddress(ISpannableStringBuilder spannableStringBuilder) {
		SpannableStringBuilderWrapper builderWrapper = (SpannableStringBuilderWrapper) spannableStringBuilder;
		addressField.setText(builderWrapper.mBuilder);
	}

	@Override
	public VanilaLocation getMapCenter() {
		LatLng center = map.getCameraPosition().target;
		VanilaLocation location = new VanilaLocation();
		location.latitude = center.latitude;
		location.longitude = center.longitude;
		return location;
	}

	@Override
	public ILatLngBounds getLatLngBounds() {
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		LatLngBoundsWrapper boundsWrapper = new LatLngBoundsWrapper();
		boundsWrapper.mBounds = bounds;
		return  boundsWrapper;
	}

	@Override
	public void setTitleWith(String titleText) {
		headerText.setText(titleText);
	}

	@Override
	public void showToast(String message) {
		Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();
	}

	@Override
	public void showGeoPropertiesView(AddGeoController.AddGeoSession session) {
		bottomViewWrapper.show(this,session);
	}

	@Override
	public void dispatchGroupChange() {
		bottomViewWrapper.notifyGroupChanged();
	}

	@Override
	public void setAndShowClientList(IGenericList<MultiTenantClientDTO> groupList, boolean show){
		if(show) {
			clientSpinner.setVisibility(View.VISIBLE);
			if(clientAdapter == null) {
				ArrayList<MultiTenantClientDTO> collection = (ArrayList<MultiTenantClientDTO>) ((GenericList) groupList).mCollection;
				clientAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.view_geo_list_item, collection);
				clientAdapter.setDropDownViewResource(R.layout.view_geo_list_item);
				clientSpinner.setAdapter(clientAdapter);
				clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						controller.onClientItemClick((MultiTenantClientDTO) parent.getItemAtPosition(position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
			}
		}else{
			clientSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void hideDeleteMenuItem(){
		deleteMenuHidden = true;
	}

	@Override
	public void showDeleteMenuItem(){
		deleteMenuHidden = false;
	}

	@Override
	public void hideSoftKeyBoard() {
		ViewUtils.hideVirtualKeyboard(this);
	}

	@Override
	public void setGeoDeleteDialogInfoLabel(ISpannableStringBuilder spannableStringBuilder) {
		SpannableStringBuilderWrapper builderWrapper = (SpannableStringBuilderWrapper) spannableStringBuilder;
		deleteLabel.setText(builderWrapper.mBuilder);
	}

	@Override
	public void showCallerView() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_geo_view_menu,menu);
		ViewCompatUtil.setDrawableTintByFix(menu.findItem(R.id.action_view_geo_delete).getIcon(),Color.parseColor("#757575"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_view_geo_delete){
			controller.onDeleteButtonClick();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.findItem(R.id.action_view_geo_delete).setVisible(!deleteMenuHidden);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Converts a latitude and zoom to screen pixels per meter using the device resources.
	 */
	private double pixelsPerMeterAt(double latitude,double zoomLevel){
		return MapUtils.getPixelsPerMeter(latitude,zoomLevel,getResources());
	}

	@Override
	protected void onDestroy() {
		showProgress(null,false);
		super.onDestroy();
	}

	@Override
	public void showGeoDeleteConfirmationDialog() {
		deleteDialog = new AlertDialog.Builder(this).create();
		View deleteConfirmView = getLayoutInflater().inflate(R.layout.delete_confirmation_dialog,null);
		deleteLabel = (TextView) deleteConfirmView.findViewById(R.id.delete_confirmation_label);
		Button confirmButton = (Button) deleteConfirmView.findViewById(R.id.delete_dialog_ok_button);
		Button cancelButton = (Button) deleteConfirmView.findViewById(R.id.delete_dialog_cancel_button);

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.onGeoDeleteDialogConfirmClick();
				deleteDialog.dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});

		deleteDialog.setView(deleteConfirmView);
		deleteDialog.setCanceledOnTouchOutside(true);
		//Handle back press
		deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				deleteDialog.dismiss();
			}
		});

		deleteDialog.show();
	}

	/**
	 * Turns each drag event on the drawing panel into a polygon point. The screen position is
	 * rounded, e.g. x 120.6 becomes 121, and projected to a LatLng, which is stamped with the
	 * current time. The ACTION_UP point is added as a point and then also ends the drawing.
	 */
	final class DrawingDragListener implements DrawingPanel.OnDragListener{

		@Override
		public void onDragEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			int xPoint = Integer.parseInt(String.valueOf(Math.round(x)));
			int yPoint = Integer.parseInt(String.valueOf(Math.round(y)));
			Point screenPoint = new Point(xPoint, yPoint);
			LatLng location = map.getProjection().fromScreenLocation(screenPoint);
			VanilaLocation vanilaLocation = new VanilaLocation();
			vanilaLocation.longitude = location.longitude;
			vanilaLocation.latitude = location.latitude;
			vanilaLocation.locationTime = System.currentTimeMillis();
			controller.onGeoPolygonDrawingTo(vanilaLocation);
			if(event.getAction() == MotionEvent.ACTION_UP){
				controller.onGeoPolygonDrawingComplete();
			}
		}
	}
}
