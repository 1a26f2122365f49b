/*
 * Declares the mobile extension of the core platform factory: getters for the SQLite accessor,
 * location API, DAO factory, health monitor, image fetcher, sync adapter and application, and a
 * ready flag. Setters let the accessor, DAO factory, sync adapter and application be installed
 * after the factory exists. The generic DAO factory getter returns whatever type the call site
 * infers.
 */
package com.tortalia.mobile;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.diagnostics.IAppHealthMonitor;
import com.tortalia.mobile.imageloader.IImageFetcher;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.storage.IDAOFactory;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.sync.ISyncAdapter;

public interface IMobilePlatformFactory extends IPlatformFactory {
    ISqliteAccessor getSqliteAccessor();

    ILocationApi getLocationApi();

    <T extends IDAOFactory> T getDAOFactory();

    IAppHealthMonitor getAppHealthMonitor();

    IImageFetcher getImageFetcher();

    ISyncAdapter getSyncAdapter();

    IApplication getApplication();

    void setReady(boolean isReady);

    boolean isReady();

    void setSqliteAccessor(ISqliteAccessor sqliteAccessor);

    <T extends IDAOFactory> void setDAOFactory(T daoFactory);

    void setSyncAdapter(ISyncAdapter syncAdapter);

    void setApplication(IApplication application);
}
