/*
 * Presenter for the About and Help screen. Once dependencies are resolved, it builds a fixed list
 * of five entries and passes it, with the title, to the view. On destroy it releases the list, and
 * back navigation returns to the caller view.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.viewmodel.ListItem;
import com.velrodor.falcontrack.views.IAboutAndHelpView;

/**
 * <p>Controls the About and Help view.</p>
 */
public class AboutAndHelpController extends Presenter<IAboutAndHelpView> {

    private IGenericList<ListItem> items;

    /**
     * <p>Constructs the AboutAndHelpController</p>
     *
     * @param view
     *            The {@link IAboutAndHelpView} on which this controller executes
     */
    public AboutAndHelpController(IAboutAndHelpView view) {
        super(view);
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * <p>Configures the view on which this controller executes</p>
     */
    @Override public void onDependenciesResolved() {

        super.onDependenciesResolved();
        // The list comes from the inherited platform factory, and its entry order is the order
        // handed to the view.
        items = mMobilePlatformFactory.newList();
        items.add(new ListItem("FAQ", ""));
        items.add(new ListItem("Contact Us\n", "Questions? Need Help?"));
        items.add(new ListItem("System Status", ""));
        items.add(new ListItem("Terms and Privacy Policy", ""));
        items.add(new ListItem("About", ""));
        this.getView().setTitleWith("About And Help");
        getView().setDataModel(items);
    }

    @Override public void onBackPressed() {
        // A detached view makes back do nothing at all, not even the superclass handling.
        if (this.getView() == null) {
            return;
        }
        this.getView().showCallerView();
        super.onBackPressed();
    }

    @Override public void onDestroy() {
        // Items is still null if destroy comes before dependencies were resolved.
        if (items != null) {
            items.clear();
        }
        items = null;
        super.onDestroy();
    }

    public void onFaqClick(){}
    public void onContactUsClick(){}
    public void onSystemStatusClick(){}
    public void onTermsAndPrivacyPolicyClick(){}
    public void onAboutClick(){}

}
