/*
 * Turns one Android permission string into explanation models and hands them to the permission
 * dialog's queue. Each recognised permission yields a model with the matching permissionType, the
 * caller's request code, a short label and a description; the storage case yields two models. The
 * models travel together as one batch, so the dialog later asks for all of them under that single
 * request code.
 */
package com.velrodor.messenger.droid.permission;

import android.Manifest;
import android.app.Activity;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.viewmodel.PermissionsInfoModel;

public class PermissionInfoUtil {


	public static  void createAndShowDialog(Activity activity, String permissionTypeStr,int requestCode) {

		IGenericList<PermissionsInfoModel> items = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
		// A permission string that matches no case here leaves the list empty.
		switch(permissionTypeStr) {
			case Manifest.permission.READ_CONTACTS:
			{


				PermissionsInfoModel model = new PermissionsInfoModel();
				// permissionType must be the exact system permission name, because the dialog
				// passes it straight to requestPermissions.
				model.permissionType = Manifest.permission.READ_CONTACTS;
				// Every model in a batch carries the same request code; the dialog uses the first
				// one both as the queue key and for the request.
				model.requestCode = requestCode;
				model.permissionLabel = "READ CONTACTS";
				model.permissionDescription =
						"1.To Choose whom to share your location or to view the location of your desired contacts, the app needs to access your phone book contacts so that it can showcase same to you to let you easily choose the mode of location operations.\n\n" +
								"2.To ensure further, you can grant permission only while accessing this module and later revoke from device settings->apps->FalconTrack->Permissions->Contacts, Next time when you access this module app prompts it again.\n\n" +
								"3.Other than reading for just showing in list, the app doesn't store any contact info locally or doesn't send any contact info to server or any 3rd party";
				items.add(model);
				break;
			}
			case Manifest.permission.ACCESS_FINE_LOCATION:{
				PermissionsInfoModel model = new PermissionsInfoModel();
				model.permissionType = Manifest.permission.ACCESS_FINE_LOCATION;
				model.requestCode = requestCode;
				model.permissionLabel = "ACCESS LOCATION";
				model.permissionDescription = "App will be using your location to let your contacts know where you are, this is needed when you share your location to others. Please grant access to the same.\n\nThis should be granted always to serve you better.";
				items.add(model);
				break;
			}
			case Manifest.permission.READ_PHONE_STATE:{
				PermissionsInfoModel model = new PermissionsInfoModel();
				model.permissionType = Manifest.permission.READ_PHONE_STATE;
				model.requestCode = requestCode;
				model.permissionLabel = "Read Phone Number";
				model.permissionDescription = "The app tries to read your phone number automatically if your handset supports, please grant permission to access it.\n\nPost signup you can disable this permission from settings->apps->FalconTrack->Permissions->Phone";
				items.add(model);
				break;
			}
			case Manifest.permission.RECEIVE_SMS :{
				PermissionsInfoModel model = new PermissionsInfoModel();
				model.permissionType = Manifest.permission.RECEIVE_SMS ;
				model.requestCode = requestCode;
				model.permissionLabel = "RECEIVE SMS";
				model.permissionDescription = "To auto read OTP SMS message without you keying in, App needs access to read incoming sms, please grant permission to access it.\n\nPost signup you can disable this permission from settings->apps->FalconTrack->Permissions->SMS";
				items.add(model);
				break;
			}
			case Manifest.permission.READ_SMS :{
				PermissionsInfoModel model = new PermissionsInfoModel();
				model.permissionType = Manifest.permission.READ_SMS ;
				model.requestCode = requestCode;
				model.permissionLabel = "READ SMS";
				model.permissionDescription = "To auto read OTP SMS message without you inputting, App needs access to read SMS messages, please grant permission to access it.\n\nPost signup you can disable this permission from settings->apps->FalconTrack->Permissions->SMS";
				items.add(model);
				break;
			}
			// Writing external storage is paired with reading it: both models go into one batch,
			// so the dialog lists two rows and one OK press requests both permissions.
			case Manifest.permission.WRITE_EXTERNAL_STORAGE :{
				PermissionsInfoModel model = new PermissionsInfoModel();
				model.permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE ;
				model.requestCode = requestCode;
				model.permissionLabel = "WRITE USERS PICS";
				model.permissionDescription = "To store your profile pic or others on device app needs this permission";
				items.add(model);

				model = new PermissionsInfoModel();
				model.permissionType = Manifest.permission.READ_EXTERNAL_STORAGE ;
				model.requestCode = requestCode;
				model.permissionLabel = "READ USERS PICS";
				model.permissionDescription = "To read your profile pic or others from device app needs this permission";
				items.add(model);

				break;
			}
		}

		// The batch is queued even if another explanation is on screen; a second call whose
		// request code is still pending is dropped by showOrQueue.
		PermissionInfoDialog.showOrQueue(activity,items);
	}


}
