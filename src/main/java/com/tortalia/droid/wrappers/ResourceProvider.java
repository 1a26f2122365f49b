/*
 * Resolves Android resources for the shared core code through a Context. Names are turned into
 * resource ids with Resources.getIdentifier, and ids of a given type are turned into values.
 * getString combines both steps: it looks a name up among the app's string resources and falls
 * back to the name itself. Failed lookups give 0, null or the key rather than an exception.
 */
package com.tortalia.droid.wrappers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.tortalia.core.locale.IResourceProvider;
import com.tortalia.core.locale.Resource;

public class ResourceProvider implements IResourceProvider {

	private Context context;

	public ResourceProvider(Context context) {
		this.context = context;
	}

	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public String getString(String key) {
		int stringIdentifier = getResourceIdentifier(key, "string" , context.getPackageName());
		// getIdentifier returns 0 when no resource matches, so an unknown key comes back
		// unchanged.
		return stringIdentifier == 0 ? key : this.context.getString(stringIdentifier);
	}
	
	@Override
	public <T> T resolveResource(Resource resource) {

		// Stays null for an unmatched type, or when the lookup throws, e.g.
		// Resources.NotFoundException for a bad id.
		T resolvedResource = null;

		try {

			if("bool".equalsIgnoreCase(resource.type)){
				Boolean value = this.context.getResources().getBoolean(resource.resId);
				// The unchecked cast trusts the caller's T; a mismatch shows up as
				// ClassCastException where the result is assigned.
				resolvedResource = (T) value;
			} else if("color".equalsIgnoreCase(resource.type)){
				// API 23 and later take a Theme argument; null means no theme attributes are
				// applied.
				if(Build.VERSION.SDK_INT > 22) {
					Integer value = this.context.getResources().getColor(resource.resId, null);
					resolvedResource = (T) value;					
				} else {
					@SuppressWarnings("deprecation")
					Integer value = this.context.getResources().getColor(resource.resId);
					resolvedResource = (T) value;					
				}
			} else if("dimension".equalsIgnoreCase(resource.type)){
				Float value = this.context.getResources().getDimension(resource.resId);
				resolvedResource = (T) value;
			} else if("drawable".equalsIgnoreCase(resource.type)){
				// API 21 and later use the theme-aware overload, here with no theme.
				if(Build.VERSION.SDK_INT > 20) {
					Drawable value = this.context.getResources().getDrawable(resource.resId, null);
					resolvedResource = (T) value;
					
				} else {
					@SuppressWarnings("deprecation")
					Drawable value = this.context.getResources().getDrawable(resource.resId);
					resolvedResource = (T) value;					
				}

			} else if("integer".equalsIgnoreCase(resource.type)){
				Integer value = this.context.getResources().getInteger(resource.resId);
				resolvedResource = (T) value;
			} else if("string".equalsIgnoreCase(resource.type)){
				String value = this.context.getResources().getString(resource.resId);
				resolvedResource = (T) value;
			} 

		} catch(Exception e) {
			e.printStackTrace();
		}

		return resolvedResource;
	}

	@Override
	public int getResourceIdentifier(String identifier, String defType) {
		return getResourceIdentifier(identifier, defType, this.context.getPackageName());
	}
	
	@Override
	public int getResourceIdentifier(String identifier, String defType, String defPackage) {
		// A null name returns 0, the same value used for not found.
		if(identifier == null){
			return 0;
		}
		int resourceId;
		Resources resources = this.context.getResources();
		try{
			resourceId = resources.getIdentifier(identifier, defType, defPackage);

		}catch(Exception e){
			e.printStackTrace();
			resourceId = 0; //no identifier found with that name
			new StringBuilder("String resource ").append(identifier).append(" is not exists..");
		}
		return resourceId;
	}

	@Override
	public String stringify() {
		return this.toString();
	}

}
