package co.zalravia.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import co.zalravia.R;
import co.zalravia.UserSettings;
import co.zalravia.Utils;

/**
 * Singleton that registers itself for network and GPS updates and keeps the best fix seen so far.
 */
final public class LocationService implements LocationListener {

    protected LocationService() {

    }
    
    private static LocationService instance = null;
    
    /**
     * Calls getLocation again whenever the GPS flag is false or no fix is held, so each call may
     * register for updates again.
     */
    public static LocationService getInstance(){
    	if(instance == null){
    		instance = new LocationService();
    		instance.getLocation();
    	} else if(instance.isGPSProviderSet == false){
    		instance.getLocation();
    	} else if(instance.location == null){
    		instance.getLocation();
    	}
    		
    	return instance;
    }
    
    // flag for GPS status
    public boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // whether any location provider is enabled
    boolean canGetLocation = false;
    
    boolean isAlertOpened = false;
    boolean userCanceledLocation = false;

    Location location; // location
    double latitude; // latitude
    double longitude; // longitude
    
    boolean isNetworkProviderSet = false;
    boolean isGPSProviderSet = false;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 100; // 100 meters
    
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 30 * 1; // 30 seconds

    // Declaring a Location Manager
    protected LocationManager locationManager;

    public Location getLocation() {
        try {
        	locationManager = (LocationManager) Utils.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
            	this.canGetLocation = false;
            	
            	// The alert is shown at most once at a time and never again after the user cancels
            	// it.
            	if(UserSettings.isAppRunning() && !this.isAlertOpened && !this.userCanceledLocation){
            		this.showSettingsAlert(UserSettings.homeActivity.getString(R.string.location_settings_popup_title), UserSettings.homeActivity.getString(R.string.location_settings_popup_description));
            	}
            } else {
                this.canGetLocation = true;
                
                // First get location from Network Provider
                if (isNetworkEnabled) {
                	// Cleared so a stale fix is not returned when the provider has no last known
                	// location.
                	location = null;
	                locationManager.requestLocationUpdates(
	                        LocationManager.NETWORK_PROVIDER,
	                        MIN_TIME_BW_UPDATES,
	                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                
	                if (locationManager != null) {
	                    location = locationManager
	                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                    if (location != null) {
	                    	this.latitude = location.getLatitude();
	                    	this.longitude = location.getLongitude();
	                    }
	                }
            	}

                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                	// GPS runs after network, so a GPS last known fix replaces the network one; if
                	// GPS has none, location stays null even when network had one.
                	location = null;
                    if (location == null) {
	                    locationManager.requestLocationUpdates(
	                            LocationManager.GPS_PROVIDER,
	                            MIN_TIME_BW_UPDATES,
	                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
	                    
	                    if (locationManager != null) {
	                        location = locationManager
	                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                        if (location != null) {
	                        	this.latitude = location.getLatitude();
	                        	this.longitude = location.getLongitude();
	                        }
	                    }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // May be null; latitude and longitude keep their last values in that case.
        return location;
    }
    
    /**
     * Removing updates and clearing the flags makes the next getInstance call register again.
     */
    public void stopUsingGPS(){
        if(locationManager != null){
        	locationManager.removeUpdates(LocationService.this);
        }       
        
        this.isNetworkProviderSet = false;
        this.isGPSProviderSet = false;
    }
    
    public double getLatitude(){
        if(location != null){
            latitude = location.getLatitude();
        }
        
        // return latitude
        return latitude;
    }
    
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
        
        // return longitude
        return longitude;
    }
    
    public boolean canGetLocation() {
        return this.canGetLocation;
    }
    
    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert(String title, String body){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(UserSettings.homeActivity);
        
        // Setting Dialog Title
        alertDialog.setTitle(title);
 
        // Setting Dialog Message
        alertDialog.setMessage(body);
 
        // On pressing Settings button
        alertDialog.setPositiveButton(UserSettings.homeActivity.getString(R.string.location_settings_popup_ok), new DialogInterface.OnClickListener() {
            // Sets stopReloadOnResume so that returning from the settings screen does not trigger
            // a reload.
            public void onClick(DialogInterface dialog,int which) {
            	LocationService.this.isAlertOpened = false;
            	UserSettings.homeActivity.stopReloadOnResume = true;
            	
            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            	UserSettings.homeActivity.startActivity(intent);
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton(UserSettings.homeActivity.getString(R.string.location_settings_popup_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	LocationService.this.userCanceledLocation = true;
            	LocationService.this.isAlertOpened = false;
            	dialog.cancel();
            }
        });
        
        // Back or a tap outside closes it too
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	LocationService.this.isAlertOpened = false;
            }
        });

        // Set before show so a getLocation call re-entered before the user answers does not stack
        // a second dialog.
        this.isAlertOpened = true;
        
        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
    	Utils.print("LocationService.onLocationChanged");
    	// A fix replaces the stored one only when isBetterLocation accepts it.
    	if(location != null && this.isBetterLocation(location, this.location)){
	    	Utils.print("LocationService: newLocation saved");
	    	this.location = location;
    	}
    }

    @Override
    public void onProviderDisabled(String provider) {
    	Utils.print("LocationService.onProviderDisabled: " + provider);
    	if(LocationManager.GPS_PROVIDER.equals(provider)){
    		this.isGPSProviderSet = false;
    	} else if(LocationManager.NETWORK_PROVIDER.equals(provider)){
    		this.isNetworkProviderSet = false;
    	}
    	
    	// Re-queries providers so canGetLocation and the held fix reflect the change.
    	this.getLocation();
    }

    @Override
    public void onProviderEnabled(String provider) {
    	Utils.print("LocationService.onProviderEnabled: " + provider);
    	if(LocationManager.GPS_PROVIDER.equals(provider)){
    		this.isGPSProviderSet = true;
    	} else if(LocationManager.NETWORK_PROVIDER.equals(provider)){
    		this.isNetworkProviderSet = true;
    	}
    	
    	this.getLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	Utils.print("LocationService.onStatusChanged: " + provider + ", status: " + status);
    }

    
	/**
	 * 120000 ms; fixes differing in time by more than this are judged on time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// Example: a fix 3 min newer wins even if far less accurate; one 90 s newer with accuracy
		// 250 m worse loses, since 250 > 200.
		boolean isBetter = false;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        isBetter = true;
	    } else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;

		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		        isBetter = true;
		    // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        isBetter = false;
		    } else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
			
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        isBetter = true;
			    } else if (isNewer && !isLessAccurate) {
			        isBetter = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        isBetter = true;
			    }
		    }
	    }
	    
	    return isBetter;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    
	    return provider1.equals(provider2);
	}
}
