package com.tortalia.mobile.core;

import com.tortalia.core.objectflavor.IVanilaObject;

/**
 * Base interface for runtime permission checkers.
 */
public interface IPermissionChecker extends IVanilaObject{
}
